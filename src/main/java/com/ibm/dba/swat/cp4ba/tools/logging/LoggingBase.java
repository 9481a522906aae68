/*
 * Keeps per-class log levels parsed from a debug string, plus an in-memory list of log events.
 * setDebugString fills two maps: class or "<package>.*" keys for the class check, and
 * "usr:"-prefixed keys for an optional per-user filter. The isXxxLoggable shortcuts all reach
 * isLoggable, which applies the user filter first, then an exact class entry, then package
 * wildcards. The log methods append a LogEvent to the shared list and trace it without consulting
 * the maps, so callers gate them with isLoggable; events from other logs can be merged in and
 * rendered with getLogMessageString.
 */
package com.ibm.dba.swat.cp4ba.tools.logging;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LoggingBase implements ILog {
    /**
     * One recorded entry, timestamped at construction. A duration of -1 means none, so toString
     * omits the Duration suffix, and a null methodName drops the ".method" part, giving e.g.
     * "<time> a.b.C - INFO - done".
     */
    protected class LogEvent {
        public Date timeStamp = new Date();
        public String className;
        public String methodName;
        public LogLevel level;
        public String message;
        public long duration;

        public LogEvent(String className, String methodName, LogLevel level, String message) {
            this.className = className;
            this.methodName = methodName;
            this.level = level;
            this.message = message;
            this.duration = -1;
        }

        public LogEvent(String className, String methodName, LogLevel level, long duration, String message) {
            this.className = className;
            this.methodName = methodName;
            this.level = level;
            this.message = message;
            this.duration = duration;
        }

        public String toString() {
            return DateUtil.convertGeneralDateTime(this.timeStamp) + " "
                    + this.className + (methodName!=null ? "."+methodName : "")+" - "
                    + this.level+ " - "
                    + this.message+(this.duration!=-1 ? " - Duration: "+DateUtil.convertMillisToString(this.duration) : "");
        }
    }

    /**
     * Returned by getDebugString and compared against new input so the same string, ignoring case,
     * is not parsed again.
     */
    protected String debugString = "";
    /**
     * Class names or "<package>.*" and "*" patterns mapped to the level used by the class check.
     */
    protected Map<String, LogLevel> debug = new TreeMap<String, LogLevel>();

    /**
     * User names with the "usr:" prefix removed, mapped to their level; while this map is empty
     * the user filter is off.
     */
    protected Map<String, LogLevel> userDebug = new HashMap<String, LogLevel>();

    protected List<LogEvent> logEvents = new ArrayList<LogEvent>();

    public String getDebugString() {
        return this.debugString;
    }

    public void setDebugString(String label, String debugString) {
        // Reparses when nothing is stored yet or the string differs ignoring case. Both maps are
        // cleared first so entries of the old string don't survive, and a null input just leaves
        // them empty.
        if (this.debugString==null || !this.debugString.equalsIgnoreCase(debugString)) {
            userDebug.clear();
            debug.clear();
            this.debugString = debugString;
            SysOut.trace((label!=null ? label : "Setting Debug-String:") + " '"+debugString+"'");
            String[] parts = debugString!=null ? debugString.split(";") : new String[0];
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                // Each ";"-separated entry needs exactly one "=": "usr:u1=FINE" goes to userDebug
                // under "u1" and "a.b.*=FINE" to debug, while "a=" or "a=b=c" split into 1 or 3
                // parts and are reported and skipped.
                String[] level2Split = part.split("=");
                if (level2Split.length == 2) {
                    if (level2Split[0].startsWith("usr:")) {
                        userDebug.put(level2Split[0].substring(4), LogLevel.parse(level2Split[1]));
                    } else {
                        debug.put(level2Split[0], LogLevel.parse(level2Split[1]));
                    }
                } else {
                    System.out.println("Ignoring debug entry '"+ level2Split[0] + "' as part of debug string '"+debugString+"'");
                }
            }
        }
    }

    /**
     * Copies events only from another LoggingBase, appending them after the current ones; other
     * ILog implementations are ignored here, unlike addLogEvents, which goes through getLogEvents.
     */
    public void setPrevious(ILog log) {
        if (log instanceof LoggingBase) {
            this.logEvents.addAll(((LoggingBase)log).logEvents);
        }
    }

    public boolean isDebugLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.DEBUG);
    }

    public boolean isFinestLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.FINEST);
    }

    public boolean isFinerLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.FINER);
    }

    public boolean isFineLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.FINE);
    }

    public boolean isInfoLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.INFO);
    }

    public boolean isWarningLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.WARNING);
    }

    public boolean isSevereLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.SEVERE);
    }

    /**
     * The Explicit variants skip the package fallback: a class without an exact entry counts as
     * NONE, so a "*" or "a.b.*" entry does not enable them.
     */
    public boolean isExplicitDebugLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.DEBUG, true);
    }

    public boolean isExplicitFinestLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.FINEST, true);
    }

    public boolean isExplicitFinerLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.FINER, true);
    }

    public boolean isExplicitFineLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.FINE, true);
    }

    public boolean isExplicitInfoLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.INFO, true);
    }

    public boolean isExplicitWarningLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.WARNING, true);
    }

    public boolean isExplicitSevereLoggable(String clazz) {
        return isLoggable(clazz, LogLevel.SEVERE, true);
    }

    /**
     * The user variants apply the usr: filter before the class check; see the four-argument
     * isLoggable.
     */
    public boolean isDebugLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.DEBUG, user);
    }

    public boolean isFinestLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.FINEST, user);
    }

    public boolean isFinerLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.FINER, user);
    }

    public boolean isFineLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.FINE, user);
    }

    public boolean isInfoLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.INFO, user);
    }

    public boolean isWarningLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.WARNING, user);
    }

    public boolean isSevereLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.SEVERE, user);
    }

    public boolean isExplicitLoggable(String clazz, LogLevel level) {
        return isLoggable(clazz, level, true);
    }

    public boolean isExplicitDebugLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.DEBUG, user, true);
    }

    public boolean isExplicitFinestLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.FINEST, user, true);
    }

    public boolean isExplicitFinerLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.FINER, user, true);
    }

    public boolean isExplicitFineLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.FINE, user, true);
    }

    public boolean isExplicitInfoLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.INFO, user, true);
    }

    public boolean isExplicitWarningLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.WARNING, user, true);
    }

    public boolean isExplicitSevereLoggable(String clazz, String user) {
        return isLoggable(clazz, LogLevel.SEVERE, user, true);
    }

    public boolean isLoggable(String clazz, LogLevel level) {
        return isLoggable(clazz, level, false);
    }

    /**
     * An exact class entry wins over any wildcard; without one the package lookup is used unless
     * onlyExplicitClass forces NONE. Logging is allowed when the configured level's number is at
     * least the requested one's, so the LogLevel.level values, not enum order, decide the result.
     */
    private boolean isLoggable(String clazz, LogLevel level, boolean onlyExplicitClass) {
        LogLevel actualLevel = debug.get(clazz);
        if (actualLevel == null) {
            if (onlyExplicitClass) {
                actualLevel = LogLevel.NONE;
            } else {
                actualLevel = getPackageLogLevel(clazz);
            }
        }
        if (actualLevel.level >= level.level) {
            return true;
        }
        return false;
    }

    public boolean isLoggable(String clazz, LogLevel level, String user) {
        return isLoggable(clazz, level, user, false);
    }

    private boolean isLoggable(String clazz, LogLevel level, String user, boolean onlyExplicitClass) {
        // With no usr: entries the user is ignored. Otherwise an unlisted user passes only for
        // requested levels numbered at or below NONE, a listed user blocks levels numbered above
        // their own, and a pass still needs the class check to agree.
        if (!userDebug.isEmpty())
        {
            LogLevel userLogLevel = userDebug.get(user);
            if (userLogLevel==null)
            {
                if (level.level<=LogLevel.NONE.level)
                    return true;
                else
                    return false;
            }
            if (level.level>userLogLevel.level)
                return false;
        }
        return isLoggable(clazz, level, onlyExplicitClass);
    }

    // Walks up the package hierarchy looking for a "<package>.*" entry, falling back to "*"
    private LogLevel getPackageLogLevel(String clazz) {
        // Example: for "a.b.C" it checks "a.b.*", then "a.*", then "*" once no dot remains, else
        // NONE; a "a.b.C.*" key is never consulted for the class itself, because the last segment
        // is cut before the first lookup.
        int index = clazz.lastIndexOf(".");
        if (index==-1) {
            LogLevel level = debug.get("*");
            if (level != null)
                return level;
            else
                return LogLevel.NONE;
        }
        clazz = clazz.substring(0, index);
        LogLevel level = debug.get(clazz+".*");
        if (level != null)
            return level;
        else
            return getPackageLogLevel(clazz);
    }

    public void addLogEvents(ILog log) {
        this.logEvents.addAll(log.getLogEvents());
    }

    public boolean isLogEmpty() {
        if (this.logEvents==null || this.logEvents.isEmpty())
            return true;
        else
            return false;
    }

    public String getLogMessageString() {
        return getLogMessageString(true);
    }

    /**
     * One line per event in insertion order via LogEvent.toString; an empty log yields "" even
     * when the header is requested, and the no-argument form suppresses the header.
     */
    public String getLogMessageString(boolean suppressHeaderLine) {
        StringBuilder sb = new StringBuilder();
        if (logEvents!=null && !logEvents.isEmpty()) {
            if (!suppressHeaderLine)
                sb.append("\n\nDebug Messages:\n");
            for (LogEvent aLine : logEvents) {
                sb.append(aLine).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Records and traces unconditionally, with no level check here, so callers gate calls with
     * isLoggable. This form stores duration -1, which hides the Duration suffix.
     */
    public void log(LogLevel level, String className, String operationName, String message) {
        LogEvent logEvent = new LogEvent(className, operationName, level, message);
        this.logEvents.add(logEvent);
        SysOut.trace(logEvent);
    }

    public void log(LogLevel level, String className, String operationName, long duration, String message) {
        LogEvent logEvent = new LogEvent(className, operationName, level, duration, message);
        this.logEvents.add(logEvent);
        SysOut.trace(logEvent);
    }

    /**
     * Shortcut fixing the level to PERFORMANCE; each logXxx method below does the same for its own
     * level.
     */
    public void logPerformance(String className, String operationName, String message) {
        log(LogLevel.PERFORMANCE, className, operationName, message);
    }

    public void logPerformance(String className, String operationName, long duration, String message) {
        log(LogLevel.PERFORMANCE, className, operationName, duration, message);
    }

    public void logSevere(String className, String operationName, String message) {
        log(LogLevel.SEVERE, className, operationName, message);
    }

    public void logSevere(String className, String operationName, long duration, String message) {
        log(LogLevel.SEVERE, className, operationName, duration, message);
    }

    public void logWarning(String className, String operationName, String message) {
        log(LogLevel.WARNING, className, operationName, message);
    }

    public void logWarning(String className, String operationName, long duration, String message) {
        log(LogLevel.WARNING, className, operationName, duration, message);
    }

    public void logInfo(String className, String operationName, String message) {
        log(LogLevel.INFO, className, operationName, message);
    }

    public void logInfo(String className, String operationName, long duration, String message) {
        log(LogLevel.INFO, className, operationName, duration, message);
    }

    public void logFine(String className, String operationName, String message) {
        log(LogLevel.FINE, className, operationName, message);
    }

    public void logFine(String className, String operationName, long duration, String message) {
        log(LogLevel.FINE, className, operationName, duration, message);
    }

    public void logFiner(String className, String operationName, String message) {
        log(LogLevel.FINER, className, operationName, message);
    }

    public void logFiner(String className, String operationName, long duration, String message) {
        log(LogLevel.FINER, className, operationName, duration, message);
    }

    public void logFinest(String className, String operationName, String message) {
        log(LogLevel.FINEST, className, operationName, message);
    }

    public void logFinest(String className, String operationName, long duration, String message) {
        log(LogLevel.FINEST, className, operationName, duration, message);
    }

    public void logDebug(String className, String operationName, String message) {
        log(LogLevel.DEBUG, className, operationName, message);
    }

    public void logDebug(String className, String operationName, long duration, String message) {
        log(LogLevel.DEBUG, className, operationName, duration, message);
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter this log's
     * events.
     */
    public List<LogEvent> getLogEvents() {
        return this.logEvents;
    }
}
