/*
 * Describes one exposed process item from a JSON listing and, optionally, the input variables of
 * its data model. setData copies the listing's fields, mostly as nullable strings. addVariables is
 * a separate, later step: it takes a second response, checks its status and nesting, and fills
 * inputVariables from the inputs object. Until addVariables succeeds, inputVariables stays null,
 * and toString reports this as not set. Any failed check in addVariables records an error through
 * setError and leaves the fields from setData untouched.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow.types;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ExposedProcessInfo extends AbstractBaseResult {

    public String            id;
    public String            itemId;
    public String            itemReference;
    public String            processAppID;
    public String            processAppName;
    public String            processAppAcronym;
    public String            snapshotID;
    public String            snapshotName;
    public String            snapshotCreatedOn;
    public String            display;
    public String            title;
    public Boolean           tip;
    public String            branchID;
    public String            branchName;
    public String            startURL;
    public boolean           isDefault;
    public List<Variable>    inputVariables;
    
    /**
     * Follows the same scheme as the case property types but matches capitalised names such as
     * "String", case-sensitive; anything else, including null, becomes COMPLEX.
     */
    public enum DataType { STRING("String"), INTEGER("Integer"), BOOLEAN("Boolean"), DECIMAL("Decimal"), DATE("Date"), TIME("Time"), COMPLEX("");
        public String name;
        private DataType(String name) {
            this.name=name;
        }
        
      public static DataType parse(String name) {
          if (STRING.name.equals(name)) return STRING;
          if (INTEGER.name.equals(name)) return INTEGER;
          if (BOOLEAN.name.equals(name)) return BOOLEAN;
          if (DECIMAL.name.equals(name)) return DECIMAL;
          if (DATE.name.equals(name)) return DATE;
          if (TIME.name.equals(name)) return TIME;
          return COMPLEX;
      }
    };

    /**
     * One input variable of the process data model, named by its key in the inputs object.
     */
    public static class Variable {
        public String    name;
        public DataType  type;
        public boolean   isList;
        
        public Variable(String name, JSONObject json) {
            this.name   =name;
            // isList defaults to false when the key is absent, but type is required: a missing
            // "type" key makes getString throw a JSONException.
            this.isList =json.has("isList") ? json.getBoolean("isList") : false;
            this.type   =DataType.parse(json.getString("type"));
        }
    }
    
    public ExposedProcessInfo() {}
    
    public ExposedProcessInfo( JSONObject data) {
        setData(data);
    }

    public void setData( JSONObject data) {
        this.id                  = getValue(data, "ID");
        this.itemId              = getValue(data, "itemID");
        this.itemReference       = getValue(data, "itemReference");
        this.processAppID        = getValue(data, "processAppID");
        this.processAppName      = getValue(data, "processAppName");
        this.processAppAcronym   = getValue(data, "processAppAcronym");
        this.snapshotID          = getValue(data, "snapshotID");
        this.snapshotName        = getValue(data, "snapshotName");
        this.snapshotCreatedOn   = getValue(data, "snapshotCreatedOn");
        this.display             = getValue(data, "display");
        // tip stays a nullable Boolean, null when absent or JSON null, while isDefault below folds
        // both of those cases into false.
        this.tip                 = getValueAsBoolean(data, "tip");
        this.branchID            = getValue(data, "branchID");
        this.branchName          = getValue(data, "branchName");
        this.startURL            = getValue(data, "startURL");
        this.isDefault           = Boolean.TRUE.equals(getValueAsBoolean(data, "isDefault"));
    }
    
    public void addVariables(JSONObject json) {
        // Checks run in nesting order (status, then data, then DataModel, then inputs), and the
        // first missing level stops processing; status must be the string "200", and the error
        // message shows the received status or "-not available-".
        if (json==null || !json.has("status") || !"200".equals(json.getString("status"))) {
            setError("Response data is invalid - Status '"+((json!=null&&json.has("status")) ? json.getString("status"):"-not available-")+"'");
            return;
        }
        if (!json.has("data")) { 
            setError("Response data is invalid - Item 'data' not found");
            return;
        }
        JSONObject data = json.getJSONObject("data");
        if (!data.has("DataModel")) {
            setError("Response data is invalid - Item 'DataModel' not found");
            return;
        }
        JSONObject dataModel = data.getJSONObject("DataModel");
        if (!dataModel.has("inputs")) {
            setError("Response data is invalid - Item 'inputs' not found");
            return;
        }
        
        // The list is created only after every check passes, so a failed call leaves any earlier
        // list in place, and a first failed call leaves it null.
        inputVariables=new ArrayList<Variable>();
        JSONObject inputs=dataModel.getJSONObject("inputs");

        // Variables are added in whatever order inputs.keys() yields, which need not be the order
        // of the response text.
        Iterator<String> keys=inputs.keys();
        while(keys.hasNext()) {
            String key=keys.next();
            JSONObject variableData=inputs.getJSONObject(key);
            inputVariables.add(new Variable(key, variableData));
        }
    }

    private String getValue(JSONObject data, String element) {
        if (data==null || !data.has(element)) return null;
        if (data.isNull(element)) return null;
        return data.getString(element);
    }

    /**
     * Like getValue but returns a Boolean; absent and JSON null both give null.
     */
    private Boolean getValueAsBoolean(JSONObject data, String element) {
        if (data==null || !data.has(element)) return null;
        if (data.isNull(element)) return null;
        return data.getBoolean(element);
    }

    @Override
    public String toString() {
        if (!isSucess()) return "ExposedProcessInfo - Failure: "+errorMessage;
        return 
                "ExposedProcessInfo - "+
                "id '"+id+"', paName '"+processAppName+"' ("+processAppAcronym+"), Process Name '"+display+"'"+
                (inputVariables!=null ? ", Input variables set" : ", Input variables not set");
    }
    

}
