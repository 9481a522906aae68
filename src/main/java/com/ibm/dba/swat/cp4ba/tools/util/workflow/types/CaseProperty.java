/*
 * Describes one case property parsed from a JSON object: its names, description, whether it holds
 * multiple values, and a data type mapped from the PropertyType text. setData does the parsing and
 * is run by the JSON constructor; the no-argument constructor leaves every field unset.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow.types;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONObject;

public class CaseProperty extends AbstractBaseResult {

    public String   symbolicName;
    public String   displayName;
    public String   description;
    public DataType type;
    public boolean  isList;
    
    public enum DataType { STRING("string"), INTEGER("integer"), BOOLEAN("boolean"), DECIMAL("decimal"), DATE("date"), TIME("time"), COMPLEX("");
        public String name;
        private DataType(String name) {
            this.name=name;
        }
        
      /**
       * Matches the exact lowercase text, case-sensitive, so "String" or null falls through to
       * COMPLEX, the catch-all for any unlisted type.
       */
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

    
    public CaseProperty() {}
    
    public CaseProperty( JSONObject data) {
        setData(data);
    }
    
    public void setData( JSONObject json) {
        symbolicName = getValue(json, "SymbolicName");
        displayName  = getValue(json, "DisplayName");
        description  = getValue(json, "Description");
        // Only the exact text "multi" makes a list; a missing, null or other Cardinality gives
        // false.
        isList       = "multi".equals(getValue(json, "Cardinality"));
        // Unlike the other fields, PropertyType is read directly, so a missing key makes org.json
        // throw a JSONException.
        type         = DataType.parse(json.getString("PropertyType"));
    }

    private String getValue(JSONObject data, String element) {
        if (data==null || !data.has(element)) return null;
        if (data.isNull(element)) return null;
        return data.getString(element);
    }


    @Override
    public String toString() {
        if (!isSucess()) return "CaseProperty - Failure: "+errorMessage;
        return 
                "CaseProperty - "+
                "displayName '"+displayName+"' ("+symbolicName+"), "+
                "dataType '"+type+"', isList '"+isList+"', description '"+description+"'"; 
    }
}
