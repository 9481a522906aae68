/*
 * Collects the user task instances returned for one user. addUserTasks turns each element of the
 * user_task_instances array into a UserTaskInfo for that user and appends it; a null response or a
 * missing array records an error instead. toString prints either the error or one indented line
 * per task.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow.types;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserTaskInfos extends AbstractBaseResult {

    public String            user;
    public List<UserTaskInfo> userTasks      = new ArrayList<UserTaskInfo>();
    
    public UserTaskInfos(String user) {
        this.user=user;
    }
    
    public void setError(String errorMessage) {
        this.success      = false;
        this.errorMessage = errorMessage;
    }

    public void addUserTasks(JSONObject json) {
        if (json!=null) {
            if (json.has("user_task_instances")) {
                JSONArray taskInstances  = json.getJSONArray("user_task_instances");
                for (int i=0; i<taskInstances.length(); i++) {
                    // An element that fails to parse, such as one with an unknown state, throws
                    // out of this loop, and any tasks added before it stay in the list.
                    UserTaskInfo property = new UserTaskInfo(user, taskInstances.getJSONObject(i));
                    userTasks.add(property);
                }    
            } else {
                setError("Response data is invalid - Item 'user_task_instances' not found");   
            }
        } else {
            setError("Response data is invalid");
        }
    }
    
    public List<UserTaskInfo> getUserTasks() {
        return userTasks;
    }
        
    @Override
    public String toString() {
        if (isFailure()) return "UserTaskInfos - Error retrieving UserTask information - Message:"+errorMessage;
        StringBuilder sb = new StringBuilder(
                "UserTaskInfos for user '"+user+"':\n"
                        );
        int len=userTasks.size();
        // An empty list still prints a single "-none-" line, which ends with a newline, unlike the
        // task lines.
        if (len==0) sb.append("   ").append("-none-").append("\n");

        for (int i=0; i<len; i++) {
            sb.append("   ").append(userTasks.get(i));
            if (i<len-1) sb.append("\n");
        }
        
        return sb.toString();
    }

}
