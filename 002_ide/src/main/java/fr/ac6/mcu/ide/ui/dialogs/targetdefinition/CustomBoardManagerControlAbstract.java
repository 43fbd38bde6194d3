package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Two push buttons for creating and removing custom boards; subclasses supply the actions.
 */
public abstract class CustomBoardManagerControlAbstract extends Composite {

    private Button btnNewBoard;
    private Button btnRemoveBoard;

    /**
     * Constructor
     */
    public CustomBoardManagerControlAbstract(Composite parent) {
        super(parent, SWT.NONE);

        // Create controls
        createCustomBoardManagerControl(this);
    }

    /**
     * Create custom board manager buttons
     * 
     * @param composite
     */
    private void createCustomBoardManagerControl(Composite composite) {
        // -- Custom Manager Composite
        Composite compositeSelect = new Composite(composite, SWT.NONE);
        // Three columns for two buttons leaves the last column empty.
        compositeSelect.setLayout(new GridLayout(3, false));
        compositeSelect.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));

        // New Board Button;
        this.btnNewBoard = new Button(compositeSelect, SWT.PUSH);
        this.btnNewBoard.setText(UiMessages.TargetSelection_Composite_NewCustomeBoard_PushButton_Label);
        this.btnNewBoard.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
        this.btnNewBoard.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doCreateCustomBoard();
            }
        });
        
        // Remove Board Button;
        this.btnRemoveBoard = new Button(compositeSelect, SWT.PUSH);
        this.btnRemoveBoard.setText(UiMessages.TargetSelection_Composite_RemoveCustomBoard_PushButton_Label);
        this.btnRemoveBoard.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
        this.btnRemoveBoard.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doRemoveCustomBoard();
            }
        });
    }

    /**
     * Method do initialize this component
     */
    protected void initialize() {
        // Remove starts disabled until a board is given to updateRemoveButton.
        this.btnRemoveBoard.setEnabled(false);
    }

    /**
     * Should be called by parent control for enable/disable remove board
     * button
     * 
     * @param board
     */
    protected void updateRemoveButton(Board board) {
        // Remove is enabled only for a non-null custom board.
        if (board != null) {
            if (board.isCustom()) {
                this.btnRemoveBoard.setEnabled(true);
            } else {
                this.btnRemoveBoard.setEnabled(false);
            }
        } else {
            this.btnRemoveBoard.setEnabled(false);
        }
    }

    /**
     * Should be implemented for calling correlated concrete method to define a
     * custom Board
     */
    protected abstract void doCreateCustomBoard();

    /**
     * Should be implemented for calling correlated concrete method to remove a
     * custom Board
     */
    protected abstract void doRemoveCustomBoard();

}
