/*
 * Empty class with no fields or methods, so an instance conveys only its type.
 */
package com.lormevio.accounting.event;

public class Blank {
}
