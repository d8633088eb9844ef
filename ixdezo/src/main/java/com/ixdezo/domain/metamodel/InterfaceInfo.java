/*
 * Models an interface as an ObjectInfo of kind INTERFACE that owns a mutable list of MethodInfo
 * entries.
 */
package com.ixdezo.domain.metamodel;

import java.util.ArrayList;

public class InterfaceInfo extends ObjectInfo {
    private ArrayList<MethodInfo> methods = new ArrayList<MethodInfo>();

    public InterfaceInfo(MetaInfo parent) {
       super(parent);
       setKind(KIND_INTERFACE);
    }

    public ArrayList<MethodInfo> getMethods() {
      return methods;
    }

} //class
