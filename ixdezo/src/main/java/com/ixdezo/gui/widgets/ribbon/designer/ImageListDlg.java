/*
 * Shows a dialog that lists image resource paths with previews, filters them as the user types,
 * and returns the chosen path. open builds the widgets, fills the table through onSearch and runs
 * an event loop until the shell is disposed; callers then read getSelectedPath. The field
 * selectedPath is set when a row is selected or confirmed, and cleared by Escape. Key listeners
 * move focus between the filter field and the table: arrow down enters the table, and arrow up
 * from the first row goes back to the filter.
 */
package com.ixdezo.gui.widgets.ribbon.designer;

import com.ixdezo.gui.widgets.ribbon.RibbonResource;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ImageListDlg extends Dialog {

	protected Object result;
	
	protected Shell shell;
	
	private Composite composite;
	
	private SashForm sashForm;
	
	private Composite frmList;
	
	private Composite frmInfo;
	
	private Table tblImages;
	
	private TableColumn tblclmnImage;
	
	private Label label;
	
	private Label lblPath;
	
	private Label lblSize;
	
	/**
	 * Stays null until a single row is selected; Escape in the table resets it to null.
	 */
	private String selectedPath;
	
	private Text txtSearch;

	public ImageListDlg(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * The loop blocks the caller until the shell is closed through a double-click, Enter, Escape
	 * or the window itself.
	 */
	public Object open() {
		initGUI();
		postInitGUI();
		
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) 
		{
			if (!display.readAndDispatch()) display.sleep();
		}

		return result;
	}

	private void initGUI() {
		shell = new Shell(this.getParent(), this.getStyle());
		shell.setSize(585, 540);
		shell.setText("Images");
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		sashForm = new SashForm(composite, SWT.VERTICAL);
		
		frmList = new Composite(sashForm, SWT.NONE);
		frmList.setLayout(new FormLayout());
		
		// Without SWT.MULTI the table holds at most one selected row, which the selection handlers
		// rely on.
		tblImages = new Table(frmList, SWT.FULL_SELECTION);
		FormData fd_tblImages = new FormData();
		// Fixed pixel offsets place the table between y=40 and y=381, below the filter field,
		// which is attached at y=8.
		fd_tblImages.bottom = new FormAttachment(0, 381);
		fd_tblImages.right = new FormAttachment(0, 579);
		fd_tblImages.top = new FormAttachment(0, 40);
		fd_tblImages.left = new FormAttachment(0);
		tblImages.setLayoutData(fd_tblImages);
		tblImages.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent evt) {
				onSelectImageDoubleClick();
			}			
		});
		tblImages.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onSelectImage();
			}
		});
		tblImages.setLinesVisible(true);
		
		tblclmnImage = new TableColumn(tblImages, SWT.NONE);
		tblclmnImage.setWidth(577);
		tblclmnImage.setText("Image");
		
		txtSearch = new Text(frmList, SWT.BORDER | SWT.SEARCH);
		txtSearch.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				onSearch();
			}			
		});
		txtSearch.setMessage("Filter");
		FormData fd_txtSearch = new FormData();
		fd_txtSearch.right = new FormAttachment(100, -4);
		fd_txtSearch.top = new FormAttachment(0, 8);
		fd_txtSearch.left = new FormAttachment(0, 4);
		txtSearch.setLayoutData(fd_txtSearch);
		
		frmInfo = new Composite(sashForm, SWT.NONE);
		frmInfo.setLayout(null);
		
		label = new Label(frmInfo, SWT.NONE);
		label.setBounds(10, 10, 95, 87);
		
		lblPath = new Label(frmInfo, SWT.NONE);
		lblPath.setBounds(123, 10, 315, 15);
		lblPath.setText("path");
		
		lblSize = new Label(frmInfo, SWT.NONE);
		lblSize.setBounds(123, 36, 55, 15);
		lblSize.setText("size");
		
		// The list pane gets three quarters of the height and the info pane one quarter.
		sashForm.setWeights(new int[] {3, 1});
	}
	
	private void postInitGUI() {
		// No row is selected yet, so onSelectImage clears the "path" and "size" placeholder texts
		// before onSearch fills the table.
		onSelectImage();
		onSearch();

		// Keep the dialog open when Escape is traversed; the table handles Escape itself
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE) e.doit = false;	
			}
		});	
		
		txtSearch.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent evt) {
			}
			
			public void keyPressed(KeyEvent evt) {
				// Arrow down selects the first row and moves focus into the table, provided the
				// filter left at least one row.
				if (evt.keyCode == SWT.ARROW_DOWN && tblImages.getItemCount() > 0) {
					tblImages.select(0);
  					tblImages.setFocus();
				}
			}
		});

		tblImages.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent evt) {
			}
			
			public void keyPressed(KeyEvent evt) {
				// Clearing selectedPath before closing makes Escape return null to the caller,
				// even if a row had been selected.
				if (evt.keyCode == SWT.ESC) {
					tblImages.deselectAll();
					selectedPath = null;
					shell.close();
				} else if (evt.keyCode == SWT.CR || evt.character == SWT.CR) {
					onSelectImageDoubleClick();
				} else if (evt.keyCode == SWT.ARROW_UP && tblImages.getSelectionIndex() == 0) {
					tblImages.deselectAll();
  					txtSearch.setFocus();
				}
			}
		});
		
		txtSearch.setFocus();
		
	}

	protected void onSearch() {
		// The wait cursor is set on the parent shell, and the finally block resets it even if
		// listing fails.
		shell.getParent().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_WAIT));
		try {
			tblImages.removeAll();
			
			for (String path : ResourceEnumerator.getImages()) {
				File file = new File(path);
				// Example: "C:\res\img\ribbon\a.png" becomes "C:/res/img/ribbon/a.png", and the
				// next line cuts it to "/img/ribbon/a.png".
				String relPath = file.getAbsolutePath().replace('\\', '/');
				// A path with no "/img" segment gives index -1, so substring throws. The catch
				// below then ends the loop, and the remaining paths are not listed.
				relPath = relPath.substring(relPath.lastIndexOf("/img"));
				
				String filter = txtSearch.getText().trim();
				// Matching is a case-insensitive substring test on the trimmed filter, so "Save"
				// matches "/img/ribbon/titlebar/btnsave.png". An empty filter lists every path.
				if (filter.length() == 0 || relPath.toLowerCase().indexOf(filter.toLowerCase()) != -1) {
					TableItem ti = new TableItem(tblImages, SWT.NONE);
					ti.setText(relPath);
					ti.setImage(RibbonResource.getImage(ImageListDlg.class, relPath));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			shell.getParent().setCursor(null);
		}
	}
	
	protected void onSelectImage() {
		if (tblImages.getSelectionCount() == 1) {
			// A single click already stores the path, so closing the window without confirming
			// still returns the last clicked row.
			selectedPath = tblImages.getSelection()[0].getText();
			ImageData imgData = tblImages.getSelection()[0].getImage().getImageData();
			lblPath.setText(selectedPath);
			lblSize.setText(imgData.width + " x " + imgData.height);
			label.setImage(tblImages.getSelection()[0].getImage());
			// The preview label is resized to the image's own size, for example 32 x 32.
			label.setSize(new Point(imgData.width, imgData.height));
		} else {
			label.setImage(null);
			lblPath.setText("");
			lblSize.setText("");
		}
	}
	
	protected void onSelectImageDoubleClick() {
		// Confirming does nothing unless exactly one row is selected, so the dialog stays open.
		if (tblImages.getSelectionCount() == 1) {
			selectedPath = tblImages.getSelection()[0].getText();
			shell.close();
		}
	}
	
	public String getSelectedPath() {
		return selectedPath;
	}
	
}
