/*
 * Modal dialog where the user picks a highlight mode (off, case-sensitive or case-insensitive
 * substring, or regular expression) and a match text, and turns that choice into an IEventMatcher.
 * The last choices are restored from a config file under the application base directory when the
 * dialog opens and are saved back on OK. Callers construct it, call open, which blocks until the
 * shell is disposed, and then read getMatcher.
 */
package com.ixdezo.plugins.ui.dbmonitor;

import com.ixdezo.domain.config.GenericConfigMap;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.persistence.DomainObjectStorage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FilterDlg extends Dialog {

    /**
     * Appended to the base directory; loading and saving use the same file.
     */
    private static final String CONFIG_FILE = "/config/filterdlg.conf";
    /**
     * Keys of the stored map: the match text plus one boolean per radio button.
     */
    private static final String CONFIG_KEY_MATCH = "match";
    private static final String CONFIG_KEY_REGULAREXPRESSION = "regularexpression";
    private static final String CONFIG_KEY_OFF = "off";
    private static final String CONFIG_KEY_CASE_SENITIVE = "caseSenitive";
    private static final String CONFIG_KEY_CASE_INSENITIVE = "caseInsenitive";

    /**
     * Stays null until OK builds one, and is null again for the off mode or when no mode is
     * selected.
     */
    private IEventMatcher matcher;
    protected Object result;
    protected Shell shlFilter;
    private Text txtMatch;
    private Button cbOff;
    private Button cbCaseSensitive;
    private Button cbCaseInsensitive;
    private Button cbRegularExpression;
    private Button pbOK;
    /**
     * Replaced by whatever storage loads, which may be null.
     */
    private GenericConfigMap config = new GenericConfigMap();

    public FilterDlg(Shell parent, int style) {
        super(parent, style);
    }

    /**
     * Open the dialog.
     *
     * @return the result
     */
    public Object open() {
        // The controls must exist before postInitGUI restores their state.
        initGUI();
        postInitGUI();
        shlFilter.open();
        shlFilter.layout();
        Display display = getParent().getDisplay();
        // Nested event loop: open returns only once the shell is disposed, either by onOK's close
        // or by the window's own close button.
        while (!shlFilter.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    /**
     * Create contents of the dialog.
     */
    private void initGUI() {
        // The style comes from the constructor; ActivityMonitorComposite passes dialog trim and
        // application-modal.
        shlFilter = new Shell(getParent(), getStyle());
        shlFilter.setSize(425, 228);
        shlFilter.setText("Highlight");
        shlFilter.setLayout(new FormLayout());

        txtMatch = new Text(shlFilter, SWT.BORDER);
        // Disabled until a mode that uses text is chosen; each radio listener below switches it on
        // or off.
        txtMatch.setEnabled(false);
        FormData fd_txtMatch = new FormData();
        fd_txtMatch.right = new FormAttachment(100, -16);
        fd_txtMatch.top = new FormAttachment(0, 119);
        fd_txtMatch.left = new FormAttachment(0, 26);
        txtMatch.setLayoutData(fd_txtMatch);

        // All four radio buttons share one parent, so SWT keeps at most one of them selected.
        cbOff = new Button(shlFilter, SWT.RADIO);
        cbOff.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                txtMatch.setEnabled(false);
            }
        });
        FormData fd_cbOff = new FormData();
        fd_cbOff.right = new FormAttachment(0, 296);
        fd_cbOff.top = new FormAttachment(0, 23);
        fd_cbOff.left = new FormAttachment(0, 26);
        cbOff.setLayoutData(fd_cbOff);
        cbOff.setText("Turn off highlighting");

        cbCaseSensitive = new Button(shlFilter, SWT.RADIO);
        cbCaseSensitive.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                txtMatch.setEnabled(true);
            }
        });
        FormData fd_cbCaseSensitive = new FormData();
        fd_cbCaseSensitive.right = new FormAttachment(0, 296);
        fd_cbCaseSensitive.top = new FormAttachment(0, 45);
        fd_cbCaseSensitive.left = new FormAttachment(0, 26);
        cbCaseSensitive.setLayoutData(fd_cbCaseSensitive);
        cbCaseSensitive.setText("Case sensitive match");

        cbCaseInsensitive = new Button(shlFilter, SWT.RADIO);
        cbCaseInsensitive.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                txtMatch.setEnabled(true);
            }
        });
        FormData fd_cbCaseInsenitive = new FormData();
        fd_cbCaseInsenitive.right = new FormAttachment(0, 233);
        fd_cbCaseInsenitive.top = new FormAttachment(0, 67);
        fd_cbCaseInsenitive.left = new FormAttachment(0, 26);
        cbCaseInsensitive.setLayoutData(fd_cbCaseInsenitive);
        cbCaseInsensitive.setText("Case insenitive match");

        cbRegularExpression = new Button(shlFilter, SWT.RADIO);
        cbRegularExpression.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                txtMatch.setEnabled(true);
            }
        });
        FormData fd_cbRegularExpression = new FormData();
        fd_cbRegularExpression.right = new FormAttachment(0, 225);
        fd_cbRegularExpression.top = new FormAttachment(0, 89);
        fd_cbRegularExpression.left = new FormAttachment(0, 26);
        cbRegularExpression.setLayoutData(fd_cbRegularExpression);
        cbRegularExpression.setText("Regular expression");

        // The only path that builds a matcher; closing the window any other way leaves matcher as
        // it is.
        pbOK = new Button(shlFilter, SWT.NONE);
        pbOK.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                onOK();
            }
        });
        FormData fd_pbOK = new FormData();
        fd_pbOK.left = new FormAttachment(100, -98);
        fd_pbOK.right = new FormAttachment(100, -16);
        fd_pbOK.bottom = new FormAttachment(100, -11);
        pbOK.setLayoutData(fd_pbOK);
        pbOK.setText("&OK");

    }

    /**
     * Centres the dialog and restores the saved state. A missing key falls back to false or to
     * empty text, and the text field is enabled only if a text-using mode was saved. Any
     * exception, such as a failed load or a value of the wrong type, is ignored, and the controls
     * keep their current state.
     */
    private void postInitGUI() {
        try {
            ClientUtil.centerShell(shlFilter);

            DomainObjectStorage storage = new DomainObjectStorage(ClientUtil.getBasedir() + CONFIG_FILE);
            config = (GenericConfigMap) storage.load();

            if (config != null) {
                cbCaseInsensitive.setSelection((Boolean) config.getMap().getOrDefault(CONFIG_KEY_CASE_INSENITIVE, Boolean.FALSE));
                cbCaseSensitive.setSelection((Boolean) config.getMap().getOrDefault(CONFIG_KEY_CASE_SENITIVE, Boolean.FALSE));
                cbOff.setSelection((Boolean) config.getMap().getOrDefault(CONFIG_KEY_OFF, Boolean.FALSE));
                cbRegularExpression
                        .setSelection((Boolean) config.getMap().getOrDefault(CONFIG_KEY_REGULAREXPRESSION, Boolean.FALSE));
                txtMatch.setText((String) config.getMap().getOrDefault(CONFIG_KEY_MATCH, ""));
                txtMatch
                        .setEnabled(cbCaseInsensitive.getSelection() || cbCaseSensitive.getSelection()
                                || cbRegularExpression.getSelection());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds the matcher for the selected mode, saves the control state and closes the dialog.
     * Each matcher captures the text as it is at OK time. If anything throws, such as an invalid
     * regular expression, the error is shown, nothing is saved and the dialog stays open for
     * correction.
     */
    protected void onOK() {
        try {
            if (cbOff.getSelection())
                matcher = null;
            else if (cbRegularExpression.getSelection())
                matcher = new IEventMatcher() {

                    Pattern pattern;

                    {
                        // Compiling here makes a bad pattern fail inside the try, at OK time,
                        // rather than on each event.
                        pattern = Pattern.compile(txtMatch.getText());
                    }

                    @Override
                    public boolean matches(String input) {
                        Matcher regexMatcher = pattern.matcher(input);
                        // matches requires the whole input to match: the pattern UPDATE.* matches
                        // an UPDATE query, but UPDATE alone does not.
                        return regexMatcher.matches();
                    }
                };
            else if (cbCaseInsensitive.getSelection()) {
                matcher = new IEventMatcher() {
                    String match;

                    {
                        // Both sides are lowercased, so the text update matches a query containing
                        // UPDATE.
                        match = txtMatch.getText().toLowerCase();
                    }

                    @Override
                    public boolean matches(String input) {
                        return input.toLowerCase().contains(match);
                    }
                };
            } else if (cbCaseSensitive.getSelection()) {
                matcher = new IEventMatcher() {
                    String match;

                    {
                        match = txtMatch.getText();
                    }

                    @Override
                    public boolean matches(String input) {
                        // Plain substring test with exact case.
                        return input.contains(match);
                    }
                };
            }

            // The file is reloaded before saving, so any keys other than these five are kept.
            DomainObjectStorage storage = new DomainObjectStorage(ClientUtil.getBasedir() + CONFIG_FILE);
            config = (GenericConfigMap) storage.load();
            if (config == null)
                config = new GenericConfigMap();
            config.getMap().put(CONFIG_KEY_CASE_INSENITIVE, cbCaseInsensitive.getSelection());
            config.getMap().put(CONFIG_KEY_CASE_SENITIVE, cbCaseSensitive.getSelection());
            config.getMap().put(CONFIG_KEY_OFF, cbOff.getSelection());
            config.getMap().put(CONFIG_KEY_REGULAREXPRESSION, cbRegularExpression.getSelection());
            config.getMap().put(CONFIG_KEY_MATCH, txtMatch.getText());
            storage.save(config);
            // Closing disposes the shell, which ends the loop in open.
            shlFilter.close();
        } catch (Throwable ex) {
            UIExceptionHandler.showException(ex, "Invalid input",
                                             "The input is not a valid highlight filter.");
        }
    }

    /**
     * Read after open returns; null means highlighting is off.
     */
    public IEventMatcher getMatcher() {
        return matcher;
    }

    public void setMatcher(IEventMatcher matcher) {
        this.matcher = matcher;
    }
}
