// Stand-in for a saved-game metadata change: null keeps the old value.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange
{
    private String description;
    private Long progressValue;

    private SnapshotMetadataChange()
    {
    }

    public String getDescription()
    {
        return description;
    }

    public Long getProgressValue()
    {
        return progressValue;
    }

    public static class Builder
    {
        private final SnapshotMetadataChange change = new SnapshotMetadataChange();

        public Builder setProgressValue(long progressValue)
        {
            change.progressValue = progressValue;
            return this;
        }

        public Builder setDescription(String description)
        {
            change.description = description;
            return this;
        }

        /**
         * Hands out the builder's own object, so later setter calls change an already built value;
         * the library builds a new object.
         */
        public SnapshotMetadataChange build()
        {
            return change;
        }
    }
}
