/*
 * Holds a single string constant whose value equals its name.
 */
package com.obteza.smrtconnect.Helpers;

public abstract class Constants {
    public static String RESULT_TRAIN_DISRUPTION = "RESULT_TRAIN_DISRUPTION";
}
