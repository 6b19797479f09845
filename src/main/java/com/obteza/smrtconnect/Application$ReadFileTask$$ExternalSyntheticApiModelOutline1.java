/*
 * Declares an empty abstract class that has no members and no behavior.
 */
package com.obteza.smrtconnect;

public abstract class Application$ReadFileTask$$ExternalSyntheticApiModelOutline1 {
}
