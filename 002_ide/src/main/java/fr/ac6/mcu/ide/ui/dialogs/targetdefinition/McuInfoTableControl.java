/*
 * Shows a two-column name/value table describing an MCU, which is given directly or taken from a
 * board. The constructor builds the table once. setMcu turns a target into the mcu field and then
 * rebuilds every row from it. The nested layout subclass sizes the columns: the first fits its
 * content and the second fills the rest of the width.
 */
package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class McuInfoTableControl extends Composite {
	
	private Table infoTable;
	private TableColumnLayout infoTableLayout;
	/**
	 * Null when the target was null or was neither a Board nor an Mcu. The name, core and package
	 * rows then show the default text, and no memory rows appear.
	 */
	private Mcu mcu;
	
	public McuInfoTableControl(Composite parent) {
		super(parent, SWT.NONE);
		
		createMcuInfoTableControl(this);
	}
	
	
	private void createMcuInfoTableControl(Composite composite) {

		
		Composite compositeSelect = new Composite(composite, SWT.NONE);
		// The grid has three columns, and the info composite spans all three of them.
		compositeSelect.setLayout(new GridLayout(3, false));
		compositeSelect.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		
		Composite infoComposite = new Composite(compositeSelect, SWT.NONE);
		// This resolves to the nested TableColumnLayout subclass below, not the JFace class it
		// extends. It is set on a composite that holds only the table, because a JFace
		// TableColumnLayout sizes the columns of its composite's single table.
		infoTableLayout = new TableColumnLayout();
		infoComposite.setLayout(infoTableLayout);
		infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		

		TableViewer viewer = new TableViewer(infoComposite, SWT.BORDER);
		infoTable = viewer.getTable();

		// Name and value columns
		new TableColumn(infoTable, SWT.LEFT);
		new TableColumn(infoTable, SWT.LEFT);
		
		// These equal starting weights last only until updateMcuInfo replaces them.
		infoTableLayout.setColumnData(infoTable.getColumn(0), new ColumnWeightData(1));
		infoTableLayout.setColumnData(infoTable.getColumn(1), new ColumnWeightData(1));
		
		infoTable.setLinesVisible(true);
		
	}
	
	/**
	 * A Board gives its own MCU, and an Mcu is used as is. The table is rebuilt on each call, even
	 * when the MCU has not changed.
	 */
	public void setMcu(ITargetObject target) {
		if (target == null) {
			mcu = null;
		}
		else {
			if (target instanceof Board) {
				Board board = (Board) target;
				mcu = board.getMcu();
			}
			else if (target instanceof Mcu){
				 mcu = (Mcu) target;
			}
			else {
				mcu = null;
			}
		}
		
		updateMcuInfo();
	}
	
	
	public class TableColumnLayout extends org.eclipse.jface.layout.TableColumnLayout {
		@Override
		protected Point computeSize(Composite composite, int widthHint, int heightHint, boolean flushCache) {
			return super.computeSize(composite, widthHint, heightHint, flushCache);
		}
		
		/**
		 * The widths passed in are discarded. For example, with a parent client width of 300 and a
		 * trim of 4, the usable width is 296. If column 0 packs to 96, column 1 gets 200.
		 */
		@Override
		protected void setColumnWidths(Scrollable tableTree, int[] widths) {
			((Table) tableTree).getColumn(0).pack();
			((Table) tableTree).getColumn(1).pack();
			
			// Last column takes the remaining width
			int width = tableTree.getParent().getClientArea().width - tableTree.computeTrim(0, 0, 0, 0).width;
			int lastColumnWidth = width - ((Table) tableTree).getColumn(0).getWidth();
			super.setColumnWidths(tableTree, new int[] {((Table) tableTree).getColumn(0).getWidth(), lastColumnWidth});
		}

	}
	
	private void updateMcuInfo() {
		// Clearing first keeps repeated calls from adding rows on top of the old ones.
		infoTable.removeAll();
		
		
		TableItem tItemName = new TableItem(infoTable, SWT.NULL);
		tItemName.setText(0, UiMessages.TargetSelection_Composite_InfoTable_Mcu_Label);
		if (mcu != null) {
			tItemName.setText(1, mcu.getName(true));
		}
		else {
			tItemName.setText(1, UiMessages.TargetSelection_Composite_InfoTable_DefaultValue_Text);
		}
		
		TableItem tItemCore = new TableItem(infoTable, SWT.NULL);
		tItemCore.setText(0, UiMessages.TargetSelection_Composite_InfoTable_Core_Label);
		if (mcu != null) {
			tItemCore.setText(1, mcu.getCore());
		}
		else {
			tItemCore.setText(1, UiMessages.TargetSelection_Composite_InfoTable_DefaultValue_Text);
		}
		
		TableItem tItemDesc = new TableItem(infoTable, SWT.NULL);
		tItemDesc.setText(0, UiMessages.TargetSelection_Composite_InfoTable_Package_Label);
		if (mcu != null) {
			tItemDesc.setText(1, mcu.getPackage());
		}
		else {
			tItemDesc.setText(1, UiMessages.TargetSelection_Composite_InfoTable_DefaultValue_Text);
		}
	
		// Each memory of the MCU adds one row. The name goes into the label format, and the size
		// and address go into the value format.
		if (mcu != null) {
			for(Memory mem : mcu.getListMemories()) {
				TableItem tItemMem = new TableItem(infoTable, SWT.NULL);
				tItemMem.setText(0, String.format(UiMessages.TargetSelection_Composite_InfoTable_Memory_Label, mem.getName()));
				tItemMem.setText(1, String.format(UiMessages.TargetSelection_Composite_InfoTable_Size_Label, mem.getSize(), mem.getAddress()));
			}
		}
		
		infoTable.getColumn(0).pack();
		infoTable.getColumn(1).pack();		
		
		// The weights become 0 and 100 and are no longer resizable, but the final widths still
		// come from the setColumnWidths override above.
		infoTableLayout.setColumnData(infoTable.getColumn(0), new ColumnWeightData(0,0,false));
		infoTableLayout.setColumnData(infoTable.getColumn(1), new ColumnWeightData(100,0,false));

	}

}
