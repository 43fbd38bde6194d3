/*
 * An SVD element whose only members are the inherited name and description.
 */
package fr.ac6.mcu.ide.core.svd;

public class InterruptType extends AbstractSVDElement {
}
