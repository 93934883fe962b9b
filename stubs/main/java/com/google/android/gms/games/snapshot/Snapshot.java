// Stand-in for an opened saved game: a copy of the stored data.
package com.google.android.gms.games.snapshot;

public class Snapshot
{
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    protected Snapshot(SnapshotMetadata metadata, byte[] data)
    {
        this.metadata = metadata;
        this.contents = new SnapshotContents(data.clone());
    }

    public SnapshotMetadata getMetadata()
    {
        return metadata;
    }

    public SnapshotContents getSnapshotContents()
    {
        return contents;
    }
}
