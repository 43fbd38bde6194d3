/*
 * Shows a modal Swing dialog that lists remote instances in a six-column table, lets the user
 * select rows and records which button closed it. The table rows are the keys of the supplied map.
 * Each status cell, status tooltip and button check calls testImportProject with the dialog's path
 * on the importer mapped to that row, so repaints and selection changes all make remote calls. The
 * constructor builds the table, buttons and listeners, and each settled selection change re-runs
 * validateButtons. Since the dialog is modal, callers read getCloseAction and getSelections once
 * it has closed.
 */
package fr.ac6.mcu.projectimporter;

import fr.ac6.mcu.ide.ui.project.rmi.IMCUImporterStatus;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A simple dailog box to choose one or more instances of System Workbench
 *
 *
 */
public class MCUInstanceSelectorJDailog extends JDialog {
	private static final String DIALOG_TITLE = "Instances chooser...";

	private static final long serialVersionUID = 1L;
	/**
	 * Close action ids; getCloseAction falls back to CANCEL_ID when no button set one, such as
	 * when the window is closed from its title bar.
	 */
	public static final int CANCEL_ID = 1;
	public static final int OK_ID = 2;
	public static final int NEW_INSTANCE_ID = 3;
	/**
	 * Row index is the index into the descriptions array, and the IDX constants pick the column;
	 * their order must match headers and the widths set in the constructor.
	 */
	private class InstanceDescriptionModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		private static final int IDX_STATUS = 0;
		private static final int IDX_TITLE = 1;
		private static final int IDX_LAUNCHER = 2;
		private static final int IDX_WORKSPACE = 3;
		private static final int IDX_USER = 4;
		private static final int IDX_JVMID = 5;

		private final IMCURmiIntanceDescription[] descriptions;

		private final String[] headers = {"Status", "Window title", "Launcher", "Workspace", "User", "JVM-ID"};

		public InstanceDescriptionModel(final IMCURmiIntanceDescription[] aDescriptions) {
			descriptions = aDescriptions;
		}

		@Override
		public int getRowCount() {
		    return descriptions.length;
		}

		@Override
		public int getColumnCount() {
			return (headers.length);
		}

		@Override
		public String getColumnName(final int column) {
			return headers[column];
		}

		/**
		 * Only the status column is declared as ImageIcon, so the default renderer draws the icon
		 * instead of its toString text.
		 */
		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			switch (columnIndex) {
			case IDX_STATUS:
				return (ImageIcon.class);
			case IDX_TITLE:
			case IDX_LAUNCHER:
			case IDX_WORKSPACE:
			case IDX_USER:
			case IDX_JVMID:
			default:
				return (Object.class);
			}
		}

		// XXX Not fast!
		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			// Status is chosen from two flags: not doable gives the fail icon, doable with exist
			// gives the warning icon, and doable without exist gives the success icon. Every read
			// of this cell repeats the remote test.
			try {
				switch (columnIndex) {
				case IDX_STATUS:
					// Rows come from the map's own key set, so the lookup finds an importer for
					// every row.
					final IMCUImporterStatus status = map.get(descriptions[rowIndex]).testImportProject(path);
					final ImageIcon icon;
					if (status.isDoable()) {
						if (status.exist()) {
							icon = imgSucessWarn;
						} else {
							icon = imgSucess;
						}
					} else {
						icon = imgFail;
					}
					final JLabel iconLabel = new JLabel(icon);
					iconLabel.setToolTipText(status.getErrorMessage());
					return icon;
				case IDX_TITLE:
					return (descriptions[rowIndex].getWindowTitle());
				case IDX_LAUNCHER:
					return (descriptions[rowIndex].getLauncher());
				case IDX_WORKSPACE:
					return (descriptions[rowIndex].getWorkspace());
				case IDX_USER:
					return (descriptions[rowIndex].getUser());
				case IDX_JVMID:
					return (descriptions[rowIndex].getJVMName());
				default:
					return ("");
				}
			} catch (final RemoteException e) {
				// A remote failure is logged and the cell shows empty text, so one unreachable
				// instance does not stop the table from painting.
				MCUProjectImporterClient.log(e);
				return ("");
			}
		}

	}

	private final JPanel contentPanel = new JPanel();
	private JTextField textField;
	private JTable table;

	/**
	 * Importer per instance description; its key set fixes the table rows at construction.
	 */
	private Map<IMCURmiIntanceDescription,IMCURmiProjectImporter> map;
	/**
	 * Project path passed to every testImportProject call.
	 */
	private String path;

	/**
	 * Preset actions buttons
	 *
	 */
	private AbstractButton cancelButton;
	private JButton btnNewInstance;
	private JButton okButton;
	private IMCURmiIntanceDescription[] selectedDescs;
	/**
	 * Stays null until one of the three buttons is pressed.
	 */
	private Integer hitAction;
	private JPanel panel;


	/**
	 * If loading any icon throws, the icons not yet loaded stay null and the error is only logged.
	 */
	private ImageIcon imgSucess;


	private ImageIcon imgSucessWarn;


	private ImageIcon imgFail;



	/**
	 * Create the dialog.
	 */
	public MCUInstanceSelectorJDailog(final Map<IMCURmiIntanceDescription, IMCURmiProjectImporter> aMap, final String aPath) {
		this.map = aMap;
		this.path = aPath;

		setIconImage(Toolkit.getDefaultToolkit().getImage(MCUInstanceSelectorJDailog.class.getResource("/icons/logo_openstm32.png")));
		setModal(true);
		setTitle(DIALOG_TITLE);

		try {
			imgSucess = new ImageIcon(MCUInstanceSelectorJDailog.class.getResource("/icons/success.gif"));
			imgSucessWarn = new ImageIcon(MCUInstanceSelectorJDailog.class.getResource("/icons/warning_icon.png"));
			imgFail = new ImageIcon(MCUInstanceSelectorJDailog.class.getResource("/icons/fail.png"));
		} catch (final Exception e) {
			MCUProjectImporterClient.log(e);
		}
		try {
			// Components created after this line use the system look and feel; on failure the
			// error is logged and the current look and feel is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (final Exception e) {
			MCUProjectImporterClient.log(e);
		}
		setBounds(100, 100, 450, 300);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// The key set is copied into an array once, so rows do not follow later changes to the
		// map.
		final InstanceDescriptionModel model = new InstanceDescriptionModel(aMap.keySet().toArray(new IMCURmiIntanceDescription[aMap.size()]));
		// Sets a tooltip for each cell as it is rendered. A null or empty value clears it, so a
		// shared renderer component does not keep the tooltip of the previous cell. User and
		// JVM-ID cells always get no tooltip.
		table = new JTable(model) {
			private static final long serialVersionUID = 1L;

			@Override
			public Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
				final Component c = super.prepareRenderer(renderer, row, column);
				if (c instanceof JComponent) {
					final JComponent jc = (JComponent)c;
					try {
						final String tooltip;
						switch (column) {
							case InstanceDescriptionModel.IDX_STATUS:
								tooltip = map.get(model.descriptions[row]).testImportProject(path).getErrorMessage();
								break;
							case InstanceDescriptionModel.IDX_TITLE:
								tooltip = model.descriptions[row].getWindowTitle();
								break;
							case InstanceDescriptionModel.IDX_LAUNCHER:
								tooltip = model.descriptions[row].getLauncher();
								break;
							case InstanceDescriptionModel.IDX_WORKSPACE:
								tooltip = model.descriptions[row].getWorkspace();
								break;
							default:
								tooltip = null;
						}
						if ((tooltip != null) && (!tooltip.isEmpty())) {
							jc.setToolTipText(tooltip);
						} else {
							jc.setToolTipText(null);
						}
					} catch (final RemoteException e) {
						e.printStackTrace();
					}
				}
				return c;
			}

		};
		table.setShowGrid(true);
		// With auto-resize off, the preferred widths below (570 pixels in all) are kept, and the
		// horizontal scrollbar appears when they exceed the viewport.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_STATUS).setPreferredWidth(45);
		table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_WORKSPACE).setPreferredWidth(145);
		table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_TITLE).setPreferredWidth(145);
		table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_LAUNCHER).setPreferredWidth(145);
		table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_USER).setPreferredWidth(45);
		table.getColumnModel().getColumn(InstanceDescriptionModel.IDX_JVMID).setPreferredWidth(45);

		final JScrollPane scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		contentPanel.add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
		btnNewInstance = new JButton("New Instance...");
		buttonPane.add(btnNewInstance);
		okButton = new JButton("OK");
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);

		panel = new JPanel();
		getContentPane().add(panel, BorderLayout.NORTH);
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

		textField = new JTextField();
		panel.add(textField);
		textField.setEditable(false);
		textField.setBackground(getContentPane().getBackground());
		textField.setBorder(BorderFactory.createEmptyBorder());
		textField.setText("Multiple instances of System Workbench are detected, please select those in which import the project :");
		// Replaces the size from setBounds, and setLocationRelativeTo then centers the dialog on
		// screen instead of placing it at 100,100.
		setSize(new Dimension(600, 200));
		setMinimumSize(new Dimension(600, 200));
		setLocationRelativeTo(null);

		// Called with an empty selection, so OK starts disabled.
		validateButtons();

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// Skips the interim events fired while a selection is being dragged, so the remote
				// checks run once per completed change.
				if (e.getValueIsAdjusting()) {
					return;
				}
				validateButtons();
			}
		});

		btnNewInstance.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Each button stores its id before dispose closes the window, which lets the modal
				// setVisible call return to the caller.
				hitAction = NEW_INSTANCE_ID;
				dispose();
				setVisible(false);
			}
		});

		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				hitAction = CANCEL_ID;
				dispose();
				setVisible(false);
			}
		});

		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				hitAction = OK_ID;
				dispose();
				setVisible(false);
			}
		});

	}

	/**
	 * Enables OK only when at least one row is selected and every selected instance reports
	 * doable. Example: with rows 0 and 2 selected, if row 2's importer is not doable or throws,
	 * doable becomes false and OK is disabled. With no selection the loop does nothing, but the
	 * zero length still disables OK.
	 */
	private void validateButtons() {
		boolean doable = true;
		for (final IMCURmiIntanceDescription s : getSelections()) {
			try {
				final IMCUImporterStatus status = map.get(s).testImportProject(path);
				doable &= status.isDoable();
			} catch (final RemoteException e1) {
				MCUProjectImporterClient.log(e1);
				doable = false;
			}
		}
		okButton.setEnabled((getSelections().length > 0) & doable);
	}

	/**
	 * Return the selected instances
	 *
	 * @return
	 */
	public IMCURmiIntanceDescription[] getSelections() {
		// Rebuilds the array from the live table selection on every call, using selected row
		// indexes directly as indexes into the model's descriptions. Example: selecting rows 0 and
		// 2 returns descriptions[0] and descriptions[2].
		selectedDescs = new IMCURmiIntanceDescription[table.getSelectedRowCount()];
		int i = 0;
		for (final int idx : table.getSelectedRows()) {
			selectedDescs[i++] = ((InstanceDescriptionModel) table.getModel()).descriptions[idx];
		}
		return selectedDescs;
	}

	/**
	 * Return user action on this dailog
	 *
	 * @return
	 */
	public int getCloseAction() {
		return (hitAction == null ? CANCEL_ID : hitAction);
	}
}
