/*
 * Attaches input and keyboard listeners to an editor control based on its EditorConfiguration. An
 * ALPHABET Text rejects any insertion that contains a digit, and a positive length caps the total
 * length of a Text. Multi-line Text and every StyledText let Tab and Shift+Tab move focus instead
 * of being typed.
 */
package com.ixdezo.gui.proptable;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class UIEditorTypeHandlers {

  private static Set<EditorInputType> numericTypes = new HashSet<EditorInputType>();
  static {
    numericTypes.add(EditorInputType.NUMERIC_NEG_ONLY_DECIMAL);
    numericTypes.add(EditorInputType.NUMERIC_NEG_ONLY_INT);
    numericTypes.add(EditorInputType.NUMERIC_SIGNED_DECIMAL);
    numericTypes.add(EditorInputType.NUMERIC_SIGNED_INT);
    numericTypes.add(EditorInputType.NUMERIC_UNSIGNED_DECIMAL);
    numericTypes.add(EditorInputType.NUMERIC_UNSIGNED_INT);
  }

  public static void registerListeners(EditorConfiguration configuration, Control cntrl) {
    final EditorInputType inputType = configuration.getInputType();
    // Rejects the whole insertion if any character is a digit; letters, symbols and spaces pass.
    // Deletions carry empty text, so they always pass.
    if (EditorInputType.ALPHABET == inputType) {
      if (cntrl instanceof Text) {
        final Text text = (Text) cntrl;
        text.addVerifyListener(new VerifyListener() {
          @Override
          public void verifyText(VerifyEvent e) {
            String txt = e.text;
            if (txt != null) {
              final int size = txt.length();
              e.doit = true;
              for (int i = 0; i < size; i++) {
                char ch = txt.charAt(i);
                if (Character.isDigit(ch)) {
                  e.doit = false;
                  break;
                }
              }
            }
          }
        });
      }
    }
    if (cntrl instanceof Text) {
      final Text text = (Text) cntrl;
      int style = text.getStyle();
      // Multi-line Text would normally take Tab as input; setting doit to true lets Tab and
      // Shift+Tab traverse focus instead.
      if ((style & SWT.MULTI) != 0) {
        text.addTraverseListener(new TraverseListener() {

          @Override
          public void keyTraversed(TraverseEvent e) {
            if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
              e.doit = true;

          }
        });
      }
      int length = configuration.getLength();
      // A length of zero or less means no limit.
      if (length > 0) {
        text.addVerifyListener(new VerifyListener() {
          @Override
          public void verifyText(VerifyEvent e) {
            // Resulting length is the current length, plus the inserted text, minus the replaced
            // range. For example, "abcd" with limit 5: replacing "bc" (start 1, end 3) with "xyz"
            // gives 4 + 3 - 2 = 5 and is allowed; typing "xyz" with no selection gives 7 and is
            // rejected.
            int addLen = (text.getText().length() + e.text.length() + e.start - e.end);
            if (addLen > length) {
              e.doit = false;
            }
          }
        });
      }
    }
    // StyledText gets Tab traversal whatever its style or input type.
    if (cntrl instanceof StyledText) {
      final StyledText text = (StyledText) cntrl;
      text.addTraverseListener(new TraverseListener() {

        @Override
        public void keyTraversed(TraverseEvent e) {
          if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
            e.doit = true;

        }
      });
    }
  }
}
