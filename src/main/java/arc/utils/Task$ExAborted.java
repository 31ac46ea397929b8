package arc.utils;

import arc.exception.AbortedException;

/**
 * Abort exception scoped to Task.
 */
public class Task$ExAborted extends AbortedException {

}
