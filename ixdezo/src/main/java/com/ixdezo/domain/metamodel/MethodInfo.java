/*
 * Models a method as a name, a return type string and a list of arguments, and converts it to and
 * from a UML-style signature such as "get(a: String): Item[]". fromString parses such text into
 * the fields, toString renders them back, and isValid checks input by attempting a parse.
 * Arguments created during a parse get this method as their parent.
 */
package com.ixdezo.domain.metamodel;

import java.util.ArrayList;

public class MethodInfo extends MetaInfo {
  private String returnType;
  private ArrayList<ArgumentInfo> arguments = new ArrayList<ArgumentInfo>();

  public MethodInfo(MetaInfo parent) {
     super(parent);
     setKind(KIND_METHOD);
  }

  public String getReturnType() {
    return returnType;
  }

  public void setReturnType(String returnType) {
    this.returnType = returnType;
  }

  /**
   * Returns the return type, so a method exposes its type through the same getter name that
   * ArgumentInfo uses.
   */
  public String getTypeExpression() {
    return returnType;
  }

  public String getComponentTypeExpression() {
    return returnType.replaceFirst("\\[\\]","");
  }

  public ArrayList<ArgumentInfo> getArguments() {
    return arguments;
  }

  public boolean isReturnArray() {
    if ( (returnType != null)
         && (returnType.endsWith("[]")) ) {
         return true;
    }
    return false;
  }

  /**
   * Returns a UML method expression like getMany(xCol: String, yColkey: String): Value[]
   * @return the UML method expression
   */
  public String toString() {
    String res = name;
    res += "(";
    int args = 0;
    for (ArgumentInfo arg : arguments) {
      if (args > 0) {
        res += ", ";
      }
      res += arg.getName() + ": " + arg.getTypeExpression();
      args++;
    }
    res += ")";
    if (returnType != null) {
      res += ": "+returnType;
    }
    return res;
  }

  /**
   * Validation parses into this object, so valid input overwrites the name, arguments and return
   * type; null or blank input returns false and leaves them untouched.
   */
  public boolean isValid(String uml) {
      boolean res = false;
      try {
          if ((uml != null)&&(uml.trim().length() > 0)) {
            fromString(uml);
            res = true;
          }
      } catch (Throwable t) {;}
      return res;
  }

  /**
   * Initializes the MethodInfo using an UML signature expression like getMany(xCol: String, yColkey: String): Value[]
   * @param uml
   * @throws IllegalArgumentException
   */
  public void fromString(String uml) throws IllegalArgumentException {
    // Any failure, such as a missing "(" or an argument without ":", is rethrown as
    // IllegalArgumentException; the arguments are cleared first, so a failed parse can leave a
    // partial argument list.
    try {
      arguments.clear();
      String[] method = uml.split("\\(");
      this.name = method[0].trim();
      String argList = method[1].split("\\)")[0];
      String[] args = argList.split(",");
      for (String arg : args) {
        if (arg.trim().length() > 0) {
          ArgumentInfo sarg = new ArgumentInfo(this);
          sarg.setName(arg.split(":")[0].trim());
          sarg.setTypeExpression(arg.split(":")[1].trim());
          arguments.add(sarg);
        }
      }
      returnType = "";
      // The return type is the text after the first ":" that follows ")". For
      // "putName2(name:string)" there is no such part, the split throws, the exception is
      // swallowed and the empty value becomes "void".
      try {
        returnType = method[1].split("\\)")[1].split(":")[1].trim();
      } catch (Exception x) {;}
      if (returnType.length() == 0) {
        returnType = "void";
      }
    } catch (Throwable t) {
        throw new IllegalArgumentException("Invalid UML method input");
    }
  }

  /**
   * Prints parsed signatures to show the round trip; the last call shows a missing return type
   * rendered as ": void".
   */
  public static void main(String...args) {
     MethodInfo m = new MethodInfo(null);
     m.setReturnType("object[]");
     System.out.println("Ret: "+m.getTypeExpression()+", component: "+m.getComponentTypeExpression());
     m.fromString("getName(): string");
     System.out.println("PARSED:"+m.toString());
     m.fromString("getList(name: string, from: datetime, filters: string[]): Item[]");
     System.out.println("PARSED:"+m.toString());
     m.fromString("putName(name:string): void");
     System.out.println("PARSED:"+m.toString());
     m.fromString("putName2(name:string)");
     System.out.println("PARSED:"+m.toString());
  }

} //class
