/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.dormerio;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ir.haamim.namazbehtarkhatam.permission.C2D_MESSAGE";
  }
}
