/*
 * Declares an empty public class with no fields or methods.
 */
package com.valbetia.smp.data;

public class IntentCodes {

}
