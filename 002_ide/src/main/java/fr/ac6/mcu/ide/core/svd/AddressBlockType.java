/*
 * A type with no fields or methods of its own.
 */
package fr.ac6.mcu.ide.core.svd;

public class AddressBlockType {
}
