/*
 * Writes a board definition XML file for a board built from a reference Board, either into an
 * Eclipse project folder or into the plugin's custom board location, where the result is also
 * added to the shared supported board set. Both public entry points go through addCustomBoardTo,
 * which rejects generic boards and missing or non-directory targets. It then calls
 * createCustomBoard, which checks usage compliance, builds a DOM with one board element and
 * serializes it. Last, it rewrites the file so a placeholder DOCTYPE becomes an inline DTD. The
 * caller gets the board back only if the file exists afterwards, otherwise null.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.parser.TargetsParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * API to create a custom board from a known MCU.
 *
 */
public class CustomBoardGenerator {
	
	/**
	 * Written as the DOCTYPE system id so the serialized file has a line that can be found and
	 * replaced; the DOCTYPE precedes the root, so it is the first line containing the marker.
	 */
	private static final String GEN_MARKER = "GEN_MARKER";
	private Board board = null;
	private MCUIdeProjectTargetPartsManager.BoardUsageType targetedConfigurationType = null;
	
	
	/**
	 * Leaves both fields null and is private, so instances can only be built with a board and a
	 * usage type.
	 */
	@SuppressWarnings("unused")
	private CustomBoardGenerator(){
		this.board = null;
		this.targetedConfigurationType = null;
	}
	/**
	 *
	 * @param board : the generic board characteristics for the reference MCU
	 * @param targetedConfigurationType : the targeted board usage type
	 */
	public CustomBoardGenerator(Board board, MCUIdeProjectTargetPartsManager.BoardUsageType targetedConfigurationType){
		this.board = board;
		this.targetedConfigurationType = targetedConfigurationType;
	}
	
	/**
	 * 
	 * Creates a custom board in the project. 
	 * @param project
	 * @return the newly created board
	 */
	public Board addCustomBoardToProject(IProject project){
		// Refresh lets the workspace see the new file; a refresh failure is ignored and the board
		// is still returned.
		Board newBoard = addCustomBoardTo(project.getLocation().toOSString());
		try {
			project.refreshLocal(IProject.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {}	
		return newBoard;
	}

	/**
	 * 
	 * Creates a custom board in the configuration folder
	 * @return the newly created board
	 */
	public Board addCustomBoardToDb(){
		Board newBoard = addCustomBoardTo(MCUIdePlugin.getCustomBoardLocation());
		if(newBoard!=null){
			// Only a board whose file was actually written is registered.
			MCUIdeResources.getInstance().addBoardToSupportedBoardSet(newBoard);
		}
		return newBoard;
	}

	private Board addCustomBoardTo(String boardDefinitionFileParentLocation){
		// do not support "Generic_" boards creation
		if(board.isGeneric()) return null;
		if(boardDefinitionFileParentLocation == null)
			return null;
		File f = new File(boardDefinitionFileParentLocation); 	
		if(!f.exists()) 
			return null;
		if(!f.isDirectory()) 
			return null;
		
		Board _board = new Board(board);
		return createCustomBoard(_board,boardDefinitionFileParentLocation );
	}



	private Board createCustomBoard(Board board,String boardDefinitionFileParentLocation) {
		if(board == null) return null;
		// A board not compliant with the targeted usage type yields null before any file is
		// touched.
		if(!board.isUsageCompliant(targetedConfigurationType)) return null;
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			Document newDoc = domBuilder.newDocument();
			newDoc.setXmlStandalone(true);

			Element rootElement = newDoc.createElement(TargetsParser.TARGET_DEFINITIONS);
			newDoc.appendChild(rootElement);

			Element eBoard,eName,eDbgIF,eDbgDEV,eMcuId;
			eBoard = newDoc.createElement(Board.ELEMENT_NAME);
			eBoard.setAttribute(Board.ELEMENT_ATTR, board.getId());		
			
			eName  = newDoc.createElement(Board.NAME);
			eName.setTextContent(board.getName());		
			
			eBoard.appendChild(eName);

			// One dbgIF element per debug interface, in the set's iteration order, followed by the
			// dbgDEV elements; this order must match the DTD inserted below.
			for (ITargetPart.DebugInterface dbgIF : board.getDbgIFSet()) {
				eDbgIF  = newDoc.createElement(Board.DBG_IF);
				eDbgIF.setTextContent(dbgIF.getXmlKey());
				eBoard.appendChild(eDbgIF);		
			}

			for (ITargetPart.DebugDevice dbgDEV : board.getDbgDEVSet()) {
				eDbgDEV  = newDoc.createElement(Board.DBG_DEV);
				eDbgDEV.setTextContent(dbgDEV.getXmlKey());
				eBoard.appendChild(eDbgDEV);		
			}

			
			eMcuId  = newDoc.createElement(Board.MCU_ID);
			eMcuId.setTextContent(board.getMcuId());	
			eBoard.appendChild(eMcuId);
			
			rootElement.appendChild(eBoard);

			TransformerFactory tranFactory = TransformerFactory.newInstance();
			Transformer aTransformer = tranFactory.newTransformer();

			aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The Transformer cannot write an internal DTD subset, so it only writes this marker
			// as the system id.
			aTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, GEN_MARKER);
			// Vendor-specific property giving two-space indentation; INDENT alone does not set the
			// width.
			aTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			Source src = new DOMSource(newDoc);
			File boardDefDir = new File(boardDefinitionFileParentLocation);
			// Recreates the directory if it vanished after the earlier existence check.
			if(!boardDefDir.exists()) boardDefDir.mkdirs();
			
			// Named after the board name, so a second board with the same name overwrites the
			// first file.
			File xmlFile = new File(boardDefDir, board.getName() + ".xml");
			
			Result dest = new StreamResult(xmlFile);
			aTransformer.transform(src, dest);
			// replace the marker DOCTYPE line with an inline DTD, which the Transformer cannot write
			try {
				List<String> lines = Files.readAllLines(xmlFile.toPath(), StandardCharsets.UTF_8);
				// Stays -1 if no marker line is found, in which case the file is rewritten
				// unchanged.
				int pos = -1;
				for (int i = 0; i < lines.size(); i++) {
					if(lines.get(i).contains(GEN_MARKER)){
						pos = i;
						break;
					}
				}
				if(pos>=0){
					lines.remove(pos);
					// One list entry carrying embedded newlines. The DTD requires the root to hold
					// exactly one board. It requires a board to hold a name, one or more dbgIF,
					// one dbgDEV and an mcuId, and the id attribute to be present.
					lines.add(pos++,String.format("<!DOCTYPE %s [ \n"
							+ "\t<!ELEMENT %s (%s)>\n"
							+ "\t<!ELEMENT %s (%s, %s, %s, %s)>\n"
							+ "\t<!ELEMENT %s (#PCDATA)>\n"
							+ "\t<!ELEMENT %s (#PCDATA)>\n"
							+ "\t<!ELEMENT %s (#PCDATA)>\n"
							+ "\t<!ELEMENT %s (#PCDATA)>\n"
							+ "\t<!ATTLIST %s %s CDATA #REQUIRED>\n"
							+ "]>\n"
							,TargetsParser.TARGET_DEFINITIONS 
							,TargetsParser.TARGET_DEFINITIONS,Board.ELEMENT_NAME
							,Board.ELEMENT_NAME, Board.NAME, Board.DBG_IF+"+", Board.DBG_DEV,Board.MCU_ID  
							,Board.NAME   
							,Board.DBG_IF   
							,Board.DBG_DEV			
							,Board.MCU_ID			
							,Board.ELEMENT_NAME			
							,Board.ELEMENT_ATTR	
							));
				}			
			    // Each list entry is written followed by a line separator, so the inserted DTD
			    // keeps its own line breaks.
			    Files.write(xmlFile.toPath(), lines, StandardCharsets.UTF_8);
			} catch (IOException e) {
				// An I/O failure is only logged; the file written by the Transformer still exists,
				// so the board is returned with the marker DOCTYPE left in place.
				MCUIdePlugin.log(e);
			}

			
		} catch (ParserConfigurationException ex) {
			// Parser or transformer setup and serialization failures print the stack trace and
			// return null.
			ex.printStackTrace();
			return null;
		} catch (TransformerException ex) {
			ex.printStackTrace();
			return null;
		}
		// Success is judged only by the file existing at the expected path.
		if((new File(boardDefinitionFileParentLocation,board.getName() + ".xml")).exists()) return board;
		return null;
	}

}
