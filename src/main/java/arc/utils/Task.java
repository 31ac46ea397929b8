package arc.utils;

import app.archive.ListUtil;
import app.archive.TaskRunnable;
import app.archive.Time;
import app.archive.TimeoutWaiter;
import arc.exception.AbortedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class Task implements Runnable {
    /**
     * waiter that paces the scheduler loop
     */
    private static TimeoutWaiter scheduler = new TimeoutWaiter(5 * 60 * 1000);
    private long taskId;
    private String name;
    private volatile int state;
    /**
     * milliseconds, when the task entered its initial state
     */
    private long startTime;
    /**
     * milliseconds, when task started executing
     */
    private long executeStartTime;
    /**
     * milliseconds, after task finished, aborted or failed
     */
    private long endTime;
    private Throwable exception;
    private long exceptionTime;
    private long exceptionCount;
    /**
     * task timeout, task is removed from registry after this time elapsed after endTime
     */
    private long timeout;

    /**
     * currently executing task
     */
    private static ThreadLocal current = new ThreadLocal();
    private static ThreadLocal owner = new ThreadLocal();

    private static long nextTaskId = 1;

    /**
     * map of registered tasks
     */
    private static Map tasks = new HashMap();

    /**
     * addedCount
     */
    private static long addedCount = 0;

    /**
     * scanCount
     */
    private static long scanCount = 0;

    /**
     * processedCount
     */
    private static long processedCount = 0;

    /**
     * single gcThread to collect Tasks which has timed out.
     */
    private static Thread gcThread = null;


    /**
     * parent task
     */
    private Task parent;


    /**
     * child task
     */
    private Task child;

    /**
     * @param obj
     * @return boolean
     */
    public boolean equals(Object obj) {
        if (obj instanceof Task)
            return (isSameTask((Task)obj));
        else
            return (false);
    }

    /**
     * @param task
     * @return boolean
     */
    public boolean isSameTask(Task task) {
        return taskId == task.taskId;
    }

    /**
     * @return long
     */
    public long getTaskId() {
        return taskId;
    }

    /**
     * represents task running state
     * @return int
     */
    public int getState() {
        return state;
    }

    /**
     * @return java.lang.String
     */
    public String getName() {
        return name;
    }

    /**
     * @return java.lang.String
     */
    public String toString() {
        return getName() + " (id) " + getTaskId();
    }

    /**
     * change task state to new value from old value if change occur. This method will update task times: startTime,
     * execStartTime or endTime.
     * @param newState
     * @param fromState
     * @return boolean
     */
    public synchronized boolean transition(int newState, int fromState) {
        // A fromState of zero or below skips the check and forces the new state; a positive one
        // makes the change conditional.
        if ((fromState > 0) && (this.state != fromState))
            return (false);

        this.state = newState;

        switch (this.state) {
        case 1: // initialized
            startTime = Time.currentMillis();
            executeStartTime = 0;
            endTime = 0;
            break;
        case 2: // executing
            executeStartTime = Time.currentMillis();
            break;
        case 3: // finished
        case 5: // aborted
        case 6: // exception in task
            endTime = Time.currentMillis();
            break;
        default:
            // other states leave the task times unchanged
        }

        // Wakes every thread waiting on this task's monitor after any state change.
        notifyAll();
        return (true);
    }

    /**
     * @return Task
     */
    public static Task getCurrent() {
        return ((Task)current.get());
    }

    public final void run() {
        execute();
    }

    /**
     * @param newParent
     */
    private synchronized void setParent(Task newParent) {
        if (this.parent != null)
            this.parent.child = null;
        this.parent = newParent;
        if (this.parent != null)
            this.parent.child = this;
    }

    /**
     * Executes given typed task
     * @return boolean
     */
    private boolean execute() {
        boolean executed = false;
        try {
            // A task that may not run counts as handled: it returns true and onFinish is never
            // called.
            if (!canRun())
                return true;

            // Only a task still in state 1 starts; a concurrent or repeated run loses here and
            // returns false without onFinish.
            if (!transition(2, 1))
                return false;
            executed = true;

            // Remembers the task already running on this thread so it can be restored as current
            // when this one ends, which allows nesting.
            Task parentTask = Task.getCurrent();
            setParent(parentTask);

            try {
                Task.current.set(this);
                work();
            } catch (Throwable e) {
                setException(e);
            } finally {
                // State 8 skips both the final transition and finish; any other state ends as
                // aborted (from 4), finished, or failed, depending on whether an exception was
                // recorded.
                switch (getState()) {
                case 8:
                    break;
                default:
                    if (getState() == 4)
                        transition(5, 0);
                    else if (getException() == null)
                        transition(3, 0);
                    else
                        transition(6, 0);
                    finish();
                }
                // Restores the outer task and unlinks the parent even if work or finish threw.
                Task.current.set(parentTask);
                setParent(null);
            }
        } catch (Throwable e) {
            // Errors outside work, such as from canRun or finish, are recorded on the task rather
            // than propagated; the method still returns true.
            setException(e);
            return true;
        } finally {
            if (executed)
                onFinish();
        }

        return true;
    }


    /**
     * whether the task may run; if false, execute returns without running it
     * @return boolean
     */
    protected boolean canRun() {
        return true;
    }

    /**
     * execution of task code
     */
    protected abstract void work();

    /**
     * gets called after task run & finish.
     */
    protected void onFinish() {
    }

    /**
     * gets called when the finished task is removed from the registry, with the time elapsed since endTime
     */
    protected void onElapsed(long overtime) {
    }

    /**
     * @param exception
     */
    public synchronized void setException(Throwable exception) {
        this.exception = exception;
        exceptionTime = Time.currentMillis();
        exceptionCount++;
    }

    /**
     * @return java.lang.Throwable
     */
    public synchronized Throwable getException() {
        return exception;
    }

    /**
     * @param task
     */
    public static synchronized void register(Task task) {
        // The GC thread starts once, on the first registration.
        if (gcThread == null) {
            gcThread = new Thread(new TaskRunnable(), "Task: GC");
            gcThread.start();
        }

        // The key is the autoboxed Long id, matching the Long.valueOf lookup in unregister.
        tasks.put(task.getTaskId(), task);
        addedCount++;
    }

    /**
     * @param task
     * @return boolean
     */
    public static boolean unregisterTask(Task task) {
        return unregister(task.getTaskId());
    }

    /**
     * @param taskId
     * @return boolean
     */
    public static synchronized boolean unregister(long taskId) {
        return tasks.remove(Long.valueOf(taskId)) != null;
    }

    /**
     * @param currentTime
     * @return List
     */
    private static synchronized List collectReady(long currentTime) {
        List ready = null;
        for (Iterator it = tasks.values().iterator(); it.hasNext();) {
            Task task = (Task)it.next();
            // Scans under the class lock, so a scan blocks register and unregister until it
            // completes.
            if (task.isReady(currentTime))
                ready = ListUtil.append(ready, task);
        }
        scanCount++;
        return (ready);
    }

    /**
     * @param addedProcessed
     */
    private static synchronized void addProcessed(long addedProcessed) {
        processedCount += addedProcessed;
    }


    private static void runScheduler() {
        // The flag never becomes false, so this loop never ends and startScheduler never returns.
        for (boolean schedulerRun = true; schedulerRun;) {
            scheduler.awaitTimeout();
            long currentTime = Time.currentMillis();
            List ready = collectReady(currentTime);
            if (ready != null) {
                long ready_processed = 0;
                for (Iterator it = ready.iterator(); it.hasNext();) {
                    Task task = (Task)it.next();
                    task.finishAt(currentTime);
                    ready_processed++;
                }
                addProcessed(ready_processed);
            }
        }
    }

    public void finish() {
        tryFinish(true);
    }

    /**
     * @param expect
     */
    public void tryFinish(boolean expect) {
        long currentTime = Time.currentMillis();

        if (isExpired(currentTime, expect)) {
            finishAt(currentTime);
        }
    }

    /**
     *
     * @param currentTime
     */
    private void finishAt(long currentTime) {
        // Removing before onElapsed ensures a scheduler pass does not collect the same task again;
        // if onElapsed throws, the task is re-registered, only if it had been registered.
        boolean reregister = unregisterTask(this);
        try {
            // Example: endTime 1000 and currentTime 1500 give an overtime of 500 ms.
            onElapsed(currentTime - endTime);
        } catch (RuntimeException e) {
            if (reregister)
                register(this);
            throw e;
        }
    }

    /**
     * @param currentTime
     * @return boolean
     */
    public boolean isReady(long currentTime) {
        return isExpired(currentTime, false);
    }

    /**
     * @param currentTime
     * @param expect
     * @return boolean
     */
    public synchronized boolean isExpired(long currentTime, boolean expect) {
        switch (state) {
        case 3: // finished
        case 5: // aborted
            break;
        default:
            // When expect is true, failed tasks (state 6) may also expire; the scheduler passes
            // false, so it collects only finished and aborted tasks.
            if (expect && (state == 6)) // exception in task
                break;
            return false;
        }

        // An endTime of zero means the task never ended, so it never expires; example: timeout
        // 300, endTime 1000, expired from 1300 on.
        if (endTime != 0 && (currentTime - endTime) >= timeout)
            return true;

        return false;
    }

    public static void startScheduler() {
        runScheduler();
    }

    /**
     * Abort exception scoped to Task.
     */
    public static class ExAborted extends AbortedException {

    }
}
