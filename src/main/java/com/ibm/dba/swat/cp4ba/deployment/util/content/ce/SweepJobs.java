/*
 * Collects sweep jobs in add order and indexes them by display name, with a second list and index
 * limited to bulk move content jobs. addSweepJob and removeDeletedSweepJob keep all four
 * collections in step, and the has/get methods answer by display name. setError records a failure
 * by clearing the success flag. The static toString overloads render one job's settings and run
 * results as text, either comma separated on one line or one field per line behind an indent, and
 * the instance toString renders every stored job in add order.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.sweep.CmBulkMoveContentJob;
import com.filenet.api.sweep.CmSweepJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SweepJobs {
    /**
     * Starts true, and only setError clears it; no method sets it back to true.
     */
    private boolean success = true;
    private String errorMessage;

    /**
     * Keeps every added job in add order; the instance toString walks this list.
     */
    private List<CmSweepJob> sweepJobs = new ArrayList<CmSweepJob>();
    
    /**
     * Keyed by display name, so adding a second job with the same name replaces the first here
     * while both stay in the list.
     */
    private Map<String, CmSweepJob> sweepJobsByDisplayName = new HashMap<String, CmSweepJob>();
    
    /**
     * These two collections only ever hold jobs that are also in the general list and map, because
     * they are filled only by addSweepJob for bulk move content jobs.
     */
    private List<CmBulkMoveContentJob> bulkMoveSweepJobs = new ArrayList<CmBulkMoveContentJob>();

    private Map<String, CmBulkMoveContentJob> bulkMoveSweepJobsByDisplayName = new HashMap<String, CmBulkMoveContentJob>();


    public void setError(String errorMessage) {
        this.success = false;
        this.errorMessage = errorMessage;
    }

    /**
     * The job's display name is the map key, so it should be set before the job is added.
     */
    public void addSweepJob(CmSweepJob sweepJob) {
        this.sweepJobs.add(sweepJob);
        this.sweepJobsByDisplayName.put(sweepJob.get_DisplayName(), sweepJob);
        if (sweepJob instanceof CmBulkMoveContentJob) {
            this.bulkMoveSweepJobs.add((CmBulkMoveContentJob) sweepJob);
            this.bulkMoveSweepJobsByDisplayName.put(sweepJob.get_DisplayName(), (CmBulkMoveContentJob) sweepJob);
        }
    }

    /**
     * Removes from the list by equality but from the maps by display name alone, so whichever job
     * is stored under that name is dropped from them.
     */
    public void removeDeletedSweepJob(CmSweepJob sweepJob) {
        this.sweepJobs.remove(sweepJob);
        this.sweepJobsByDisplayName.remove(sweepJob.get_DisplayName());
        if (sweepJob instanceof CmBulkMoveContentJob) {
            this.bulkMoveSweepJobs.remove(sweepJob);
            this.bulkMoveSweepJobsByDisplayName.remove(sweepJob.get_DisplayName());
        }
    }

    public boolean hasSweepJob(String displayName) {
        return this.sweepJobsByDisplayName.containsKey(displayName);
    }

    /**
     * Returns null for an unknown name; use hasSweepJob to tell that apart from a stored entry.
     */
    public CmSweepJob getSweepJob(String displayName) {
        return this.sweepJobsByDisplayName.get(displayName);
    }
    
    public boolean hasBulkMoveSweepJob(String displayName) {
        return this.bulkMoveSweepJobsByDisplayName.containsKey(displayName);
    }
    
    public CmBulkMoveContentJob getBulkMoveSweepJob(String displayName) {
        return this.bulkMoveSweepJobsByDisplayName.get(displayName);
    }

    /**
     * Reports the flag set up at construction; it stays true until setError is called.
     */
    public boolean isSucess() {
        return this.success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Like the three helpers below, it casts to the bulk move job type and throws
     * IllegalArgumentException for any other job; the formatter calls them only when the job is a
     * bulk move content job. Unboxing with booleanValue would throw NullPointerException if the
     * property were null.
     */
    private static boolean isUpdateStoragePolicy(CmSweepJob sweepJob) {
        if (isBulkMoveContentJob(sweepJob))
            return ((CmBulkMoveContentJob)sweepJob).get_UpdateStoragePolicy().booleanValue();
        throw new IllegalArgumentException("Only allowed for sweep jobs of type BulkMoveContent");
    }
    
    private static boolean isEndReplicationAfterMove(CmSweepJob sweepJob) {
        if (isBulkMoveContentJob(sweepJob))
            return ((CmBulkMoveContentJob)sweepJob).get_EndReplicationAfterMove().booleanValue();
        throw new IllegalArgumentException("Only allowed for sweep jobs of type BulkMoveContent");
    }

    private static boolean isCopyRetainedContent(CmSweepJob sweepJob) {
        if (isBulkMoveContentJob(sweepJob))
            return ((CmBulkMoveContentJob)sweepJob).get_CopyRetainedContent().booleanValue();
        throw new IllegalArgumentException("Only allowed for sweep jobs of type BulkMoveContent");
    }
    
    private static StoragePolicy getStoragePolicy(CmSweepJob sweepJob) {
        if (isBulkMoveContentJob(sweepJob))
            return ((CmBulkMoveContentJob)sweepJob).get_StoragePolicy();
        throw new IllegalArgumentException("Only allowed for sweep jobs of type BulkMoveContent");
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each job is rendered in full on a single line with no indent.
        for (CmSweepJob sweepJob : this.sweepJobs) {
            toString(sb, sweepJob, "", false, false);
        }
        return sb.toString();
    }
    
    public static boolean isBulkMoveContentJob(CmSweepJob sweepJob) {
        return sweepJob instanceof CmBulkMoveContentJob;
    }
    
    /**
     * Renders one job's settings and results on one comma separated line with no indent.
     */
    public static String toString(CmSweepJob sweepJob) {
        StringBuilder sb = new StringBuilder();
        toString(sb, sweepJob, "", false, false);
        return sb.toString();
    }
    
    /**
     * With newLines true, every field after the first gets its own line starting with indent; with
     * onlyResults true, only the run dates and counts are written.
     */
    public static String toString(CmSweepJob sweepJob, String indent, boolean newLines, boolean onlyResults) {
        StringBuilder sb = new StringBuilder();
        toString(sb, sweepJob, indent, newLines, onlyResults);
        return sb.toString();
    }
    
    /**
     * Writes the settings block unless onlyResults is set, then always the results block. After
     * each field the separator is a line break plus indent when newLines is set, otherwise ", ".
     */
    private static void toString(StringBuilder sb, CmSweepJob sweepJob, String indent, boolean newLines, boolean onlyResults) {
        // Computed once; it decides whether the storage policy, copy retained content, end
        // replication and update storage policy fields appear.
        boolean isBulkMoveContentJob = isBulkMoveContentJob(sweepJob);
        if (!onlyResults) {
            // Only this first field gets the indent directly; later fields get it from the
            // separator written before them.
            sb.append(indent).append("Name='").append(sweepJob.get_DisplayName()).append("' (ID '").append(sweepJob.get_Id()).append("')");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            sb.append("Is enabled='").append(sweepJob.get_IsEnabled()).append("'");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            // A null description is shown as -not set- rather than the text null.
            sb.append("Descriptive text='").append(sweepJob.get_DescriptiveText() != null ? sweepJob.get_DescriptiveText() : "-not set-").append("'");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            sb.append("Target Class='").append(sweepJob.get_SweepTarget().get_DisplayName()).append("' (").append(sweepJob.get_SweepTarget().get_SymbolicName()).append(")");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            sb.append("Filter expression='").append(sweepJob.get_FilterExpression()).append("' (").append(sweepJob.get_FilterExpression()).append(")");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            sb.append("Owner='").append(sweepJob.get_Owner()).append("'");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            sb.append("Creator='").append(sweepJob.get_Creator()).append("'");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            sb.append("Created='").append(sweepJob.get_DateCreated()).append("'");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            sb.append("Last modifier='").append(sweepJob.get_LastModifier()).append("'");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            sb.append("Last modified='").append(sweepJob.get_DateLastModified()).append("'");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            // The mode's integer value is handed to SWEEPMODE.parse, and its result is what gets
            // printed.
            sb.append("Sweep mode='").append(SWEEPMODE.parse(sweepJob.get_SweepMode().getValue())).append("'");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            // Fields that only bulk move content jobs have; the private helpers would throw for
            // any other job type.
            if (isBulkMoveContentJob) {
                sb.append("Storage policy='").append(getStoragePolicy(sweepJob).get_DisplayName()).append("'");
                if (newLines) {
                    sb.append("\n").append(indent);
                } else {
                    sb.append(", ");
                }
                sb.append("Copy retained Ccntent='").append(isCopyRetainedContent(sweepJob)).append("'");
                if (newLines) {
                    sb.append("\n").append(indent);
                } else {
                    sb.append(", ");
                }
            }
            sb.append("Include sub classes='").append(sweepJob.get_IncludeSubclassesRequested()).append("'");
            if (newLines) {
                sb.append("\n").append(indent);
            } else {
                sb.append(", ");
            }
            if (isBulkMoveContentJob) {
                sb.append("End replication after move='").append(isEndReplicationAfterMove(sweepJob)).append("'");
                if (newLines) {
                    sb.append("\n").append(indent);
                } else {
                    sb.append(", ");
                }
                sb.append("Update storage policy='").append(isUpdateStoragePolicy(sweepJob)).append("'");
                if (newLines) {
                    sb.append("\n").append(indent);
                } else {
                    sb.append(", ");
                }
            }
            // The settings block always ends with a line break here, so the run results start on
            // their own line.
            sb.append("Record failures='").append(sweepJob.get_RecordFailures()).append("'");
            if (newLines) {
                sb.append("\n").append(indent);
            }
            sb.append("\n");
        }
        // Results block: a null date is printed as a placeholder, so a job that never ran shows
        // -not started- and -not ended-.
        sb.append("Start date='").append(sweepJob.get_SweepStartDate() != null ? sweepJob.get_SweepStartDate() : "-not started-").append("'");
        if (newLines) {
            sb.append("\n").append(indent);
        } else {
            sb.append(", ");
        }
        sb.append("End date='").append(sweepJob.get_SweepEndDate() != null ? sweepJob.get_SweepEndDate() : "-not ended-").append("'");
        if (newLines) {
            sb.append("\n").append(indent);
        } else {
            sb.append(", ");
        }
        sb.append("Effective start date='").append(sweepJob.get_EffectiveStartDate() != null ? sweepJob.get_EffectiveStartDate() : "-not available-").append("'");
        if (newLines) {
            sb.append("\n").append(indent);
        } else {
            sb.append(", ");
        }
        sb.append("Effective end date='").append(sweepJob.get_EffectiveEndDate() != null ? sweepJob.get_EffectiveEndDate() : "-not available-").append("'");
        if (newLines) {
            sb.append("\n").append(indent);
        } else {
            sb.append(", ");
        }
        // Counts are rounded to whole numbers, so a count of 12.0 prints as 12; a null count
        // prints -not available-.
        sb.append("Examined object count='").append(sweepJob.get_ExaminedObjectCount() != null ? Long.valueOf(Math.round(sweepJob.get_ExaminedObjectCount())) : "-not available-").append("'");
        if (newLines) {
            sb.append("\n").append(indent);
        } else {
            sb.append(", ");
        }
        sb.append("Processed object count='").append(sweepJob.get_ProcessedObjectCount() != null ? Long.valueOf(Math.round(sweepJob.get_ProcessedObjectCount())) : "-not available-").append("'");
        if (newLines) {
            sb.append("\n").append(indent);
        } else {
            sb.append(", ");
        }
        // The final field ends with a line break, so consecutive jobs in the instance toString
        // each begin on a new line.
        sb.append("Failed object count='").append(sweepJob.get_FailedObjectCount() != null ? Long.valueOf(Math.round(sweepJob.get_FailedObjectCount())) : "-not available-").append("'\n");
    }

}
