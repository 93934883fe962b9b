// Stand-in for saved-game metadata: title is the unique name.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata
{
    private final String uniqueName;
    private final String description;
    private final long progressValue;

    /**
     * Built directly here, while the library's metadata is an interface whose objects come from
     * the service.
     */
    public SnapshotMetadata(String uniqueName, String description, long progressValue)
    {
        this.uniqueName = uniqueName;
        this.description = description;
        this.progressValue = progressValue;
    }

    public String getUniqueName()
    {
        return uniqueName;
    }

    public String getTitle()
    {
        return uniqueName;
    }

    public String getDescription()
    {
        return description;
    }

    public long getProgressValue()
    {
        return progressValue;
    }
}
