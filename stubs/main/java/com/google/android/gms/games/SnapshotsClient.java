// Stand-in for Play Games' saved-games client: in-process store per account, with conflicts.
package com.google.android.gms.games;

import com.google.android.gms.common.api.*;
import com.google.android.gms.games.snapshot.*;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.*;

public class SnapshotsClient
{
    private static final int SNAPSHOT_NOT_FOUND = 26504;
    private static final Map<String, Map<String, Entry>> STORE = new HashMap<>();

    private final String accountId;

    SnapshotsClient(String accountId)
    {
        this.accountId = accountId;
    }

    private static class Entry
    {
        byte[] data = new byte[0];
        SnapshotMetadata meta;
        int version;
        Entry pending;
        String conflictId;
    }

    private static class Opened extends Snapshot
    {
        final int version;

        Opened(Entry e, int version)
        {
            super(e.meta, e.data);
            this.version = version;
        }
    }

    public static class DataOrConflict<T>
    {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict)
        {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict()
        {
            return conflict != null;
        }

        public T getData()
        {
            return data;
        }

        public SnapshotConflict getConflict()
        {
            return conflict;
        }
    }

    public static class SnapshotConflict
    {
        private final Snapshot snapshot;
        private final Snapshot conflicting;
        private final String conflictId;

        SnapshotConflict(Snapshot snapshot, Snapshot conflicting, String conflictId)
        {
            this.snapshot = snapshot;
            this.conflicting = conflicting;
            this.conflictId = conflictId;
        }

        public Snapshot getSnapshot()
        {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot()
        {
            return conflicting;
        }

        public String getConflictId()
        {
            return conflictId;
        }
    }

    /**
     * forceReload is ignored, and the list comes straight from this process's memory.
     */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload)
    {
        List<SnapshotMetadata> list = new ArrayList<>();
        synchronized (STORE)
        {
            for (Entry e : store().values())
            {
                list.add(e.meta);
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(list)));
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound)
    {
        synchronized (STORE)
        {
            Entry e = store().get(name);
            if (e == null)
            {
                if (!createIfNotFound)
                {
                    return Tasks.forException(new ApiException(new Status(SNAPSHOT_NOT_FOUND)));
                }
                store().put(name, e = new Entry());
                e.meta = new SnapshotMetadata(name, "", 0);
            }
            if (e.pending != null)
            {
                return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(
                    new Opened(e, e.version), new Opened(e.pending, e.version), e.conflictId)));
            }
            return Tasks.forResult(new DataOrConflict<>(new Opened(e, e.version), null));
        }
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata)
    {
        return open(metadata.getUniqueName(), false);
    }

    /**
     * Each entry counts commits in version, from 0, and each Opened snapshot keeps the version it
     * was opened at. Example: A and B open at 0; committing A makes it 1; committing B finds 0 <
     * 1, so B becomes the pending copy under a new conflict id, and the next open returns a
     * conflict instead of data.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change)
    {
        SnapshotMetadata old = snapshot.getMetadata();
        String name = old.getUniqueName();
        synchronized (STORE)
        {
            Entry e = store().get(name);
            Entry target = e;
            if (e == null)
            {
                store().put(name, target = new Entry());
            } else if (((Opened) snapshot).version < e.version)
            {
                // Opened before another commit: kept as the conflicting version.
                e.pending = target = new Entry();
                e.conflictId = UUID.randomUUID().toString();
            } else
            {
                e.version++;
            }
            return Tasks.forResult(set(target, snapshot,
                change.getDescription() != null ? change.getDescription() : old.getDescription(),
                change.getProgressValue() != null ? change.getProgressValue() : old.getProgressValue()));
        }
    }

    /**
     * Does nothing here; the library also releases the snapshot's contents.
     */
    public Task<Void> discardAndClose(Snapshot snapshot)
    {
        return Tasks.forResult(null);
    }

    public Task<String> delete(SnapshotMetadata metadata)
    {
        synchronized (STORE)
        {
            store().remove(metadata.getUniqueName());
        }
        return Tasks.forResult(metadata.getUniqueName());
    }

    /**
     * The winner's data and metadata replace the entry and version rises, so a snapshot opened
     * before the resolution conflicts on its next commit.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot)
    {
        synchronized (STORE)
        {
            for (Entry e : store().values())
            {
                if (conflictId.equals(e.conflictId))
                {
                    set(e, snapshot, snapshot.getMetadata().getDescription(), snapshot.getMetadata().getProgressValue());
                    e.version++;
                    e.pending = null;
                    e.conflictId = null;
                    return Tasks.forResult(new DataOrConflict<>(new Opened(e, e.version), null));
                }
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
    }

    private Map<String, Entry> store()
    {
        return STORE.computeIfAbsent(accountId, k -> new TreeMap<>());
    }

    private static SnapshotMetadata set(Entry e, Snapshot s, String description, long progress)
    {
        try
        {
            e.data = s.getSnapshotContents().readFully();
        } catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
        return e.meta = new SnapshotMetadata(s.getMetadata().getUniqueName(), description, progress);
    }
}
