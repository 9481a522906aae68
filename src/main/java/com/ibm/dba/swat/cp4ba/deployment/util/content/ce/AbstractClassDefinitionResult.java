package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ClassDefinition;

/**
 * Maintains the result of an operation on a class definition.
 */
public abstract class AbstractClassDefinitionResult extends AbstractResult implements IClassDefinitionResult {

   protected ClassDefinition classDefinition;
   /**
    * Constructor.
    */
   public AbstractClassDefinitionResult() {
      super();
   }

   /**
    * Sets the class definition of this result.
    * @param classDefinition
    */
   @Override
   public void setClassDefinitiony (ClassDefinition classDefinition) {
      this.classDefinition = classDefinition;
   }
   /* (non-Javadoc)
    * @see com.ibm.dba.swat.cp4ba.deployment.util.content.ce.IClassDefinitionResult#getClassDefinition()
    */
   
   @Override
   public ClassDefinition getClassDefinition () {
      return this.classDefinition;
   }

   /**
    * True only once a class definition has been set.
    */
   @Override
   public boolean doesExist () {
      if (this.classDefinition!=null) {
         return true;
      }
      return false;
   }

   /**
    * Always false at this level.
    */
   @Override
   public boolean isModified () {
      return false;
   }
}
