/*
 * Empty public class with no fields or methods, so it adds no behaviour.
 */
package fr.ac6.mcu.ide.process.internal.libraries;

public class FirmwareScanner
{

    

}
