/*
 * Holds fixed public string constants, each set to its own field name.
 */
package com.dormerio.util;

public class HaamimApps {
    public static String namaz = "namaz";
    public static String tajvid = "tajvid";
    public static String universal = "universal";
     public static String rookhani = "rookhani";
    public static String talavat = "talavat";
    public static String telavatziba="telavatziba";
    public static String nafsemotmaene="nafsemotmaene";
    public static String soutvalahn="soutvalahn";
    public static String namazbehtarkhatam="namazbehtarkhatam";

}
