/*
 * Checked exception for an SVD node that must not be empty; the constructor builds the whole
 * message once, and getMessage and toString both return it.
 */
package fr.ac6.mcu.ide.core.svd;

public class SVDEmptyElementException extends Exception {

	private static final long serialVersionUID = -7426173277941685973L;
	private String message = null;


	/**
	 * If elementName or elementId is null the element part is dropped: nodeId "size", parentName
	 * "TIM1", parentElementId "p3" gives "The node <size> from TIM1(p3) should not be empty."; the
	 * full form writes nodeId without angle brackets.
	 */
	public SVDEmptyElementException(String parentElementId ,String parentName, String elementId, String elementName, String nodeId){
		if((elementName == null)||(elementId ==null)){
			message = "The node <" + nodeId +"> from " +parentName+"(" +parentElementId + ") should not be empty.";
		}else{
			message = "The node " +nodeId+ " in " + elementName+"("+elementId+")"+ " from " +parentName+"(" +parentElementId + ") should not be empty.";
		}
	}
	
	@Override
	public String toString() {
		return message;
	}
	@Override
	public String getMessage(){
		return message;
	}

}
