/*
 * Serialises saved-game access per snapshot name. Each open marks its name busy. The commit,
 * discard or delete that ends it marks the name free and releases the tasks that waitForClosed
 * returned for that name. A successful open keeps the name busy until one of those calls, while a
 * failed open frees it at once. All state lives in one shared instance, guarded by its monitor.
 */
package com.garratro.bite;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Singleton through which every saved-game operation goes, so that one snapshot is never open
 * twice. Opens are tracked by unique name; waiters are released when that name is closed.
 */
class SnapshotCoordinator
{
    private static final SnapshotCoordinator m_Instance = new SnapshotCoordinator();

    /**
     * Runs continuations on the completing thread, so they do not need the main looper.
     */
    private static final Executor m_Direct = Runnable::run;

    /**
     * This is a set, so opening the same name twice keeps one entry and a single close frees it.
     */
    private final HashSet<String> m_OpenFiles = new HashSet<>();
    /**
     * An entry exists only while its name is open and at least one caller is waiting on it.
     */
    private final HashMap<String, List<TaskCompletionSource<Result>>> m_Waiters = new HashMap<>();

    static SnapshotCoordinator getInstance()
    {
        return m_Instance;
    }

    synchronized Task<Result> waitForClosed(String name)
    {
        // When the name is not open, an already-completed task is returned, so a caller chaining
        // on it goes on at once.
        if (!m_OpenFiles.contains(name))
        {
            return Tasks.<Result>forResult(Status.RESULT_SUCCESS);
        }

        TaskCompletionSource<Result> source = new TaskCompletionSource<>();
        m_Waiters.computeIfAbsent(name, k -> new ArrayList<>()).add(source);

        return source.getTask();
    }

    private synchronized void setOpen(String name)
    {
        m_OpenFiles.add(name);
    }

    private void setClosed(String name)
    {
        List<TaskCompletionSource<Result>> waiters;

        synchronized (this)
        {
            m_OpenFiles.remove(name);
            // Removing the list means each waiter is released once; a name with no waiters, or one
            // never opened, gives null here.
            waiters = m_Waiters.remove(name);
        }

        // Released outside the lock, since their continuations may call back in here.
        if (waiters != null)
        {
            for (TaskCompletionSource<Result> waiter : waiters)
            {
                waiter.trySetResult(Status.RESULT_SUCCESS);
            }
        }
    }

    /**
     * Marks name closed once task has finished (or only if it failed), then passes its outcome on.
     */
    private <T> Task<T> closeWhenDone(Task<T> task, final String name, final boolean onlyOnFailure)
    {
        // The continuation returns t itself, so the caller sees the same result or exception as
        // the client's task.
        return task.continueWithTask(m_Direct, t ->
        {
            if (!onlyOnFailure || !t.isSuccessful())
            {
                setClosed(name);
            }
            return t;
        });
    }

    Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, String filename, boolean createIfNotFound)
    {
        setOpen(filename);

        // With onlyOnFailure set to true, a successful open leaves the name open for the commit or
        // discard that follows.
        return closeWhenDone(client.open(filename, createIfNotFound), filename, true);
    }

    Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, SnapshotMetadata metadata)
    {
        String name = metadata.getUniqueName();
        setOpen(name);

        return closeWhenDone(client.open(metadata), name, true);
    }

    Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change)
    {
        return closeWhenDone(client.commitAndClose(snapshot, change), snapshot.getMetadata().getUniqueName(), false);
    }

    Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot)
    {
        return closeWhenDone(client.discardAndClose(snapshot), snapshot.getMetadata().getUniqueName(), false);
    }

    Task<String> delete(SnapshotsClient client, SnapshotMetadata metadata)
    {
        // Deleting also frees the name, whether the delete succeeds or fails.
        return closeWhenDone(client.delete(metadata), metadata.getUniqueName(), false);
    }

    Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflict(SnapshotsClient client, String conflictId, Snapshot snapshot)
    {
        // This call is not tracked: the name stays as the open that led to the conflict left it.
        return client.resolveConflict(conflictId, snapshot);
    }
}
