/*
 * Declares an empty abstract class that holds no fields or methods and cannot be instantiated.
 */
package com.obteza.smrtconnect;

public abstract class NotificationActivity$$ExternalSyntheticApiModelOutline0 {}
