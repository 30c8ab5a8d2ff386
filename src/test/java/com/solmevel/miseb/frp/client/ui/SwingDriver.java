/*
 * Test helpers that run work on the Swing event thread, search component trees depth first and
 * poll conditions for about 20 seconds. press only queues the click, so a modal dialog it opens
 * cannot block the test thread; showing and answer then locate that dialog and click it.
 */
package com.solmevel.miseb.frp.client.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives Swing windows the way a person would: finds components, presses buttons, answers dialogs.
 */
final class SwingDriver {

    /**
     * invokeAndWait blocks until the task has run on the event thread. A checked exception from
     * the task is wrapped in IllegalStateException, and invokeAndWait then rethrows it wrapped in
     * InvocationTargetException. This must not be called from the event thread itself.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    /**
     * Pre-order, depth first: a matching container is returned before any of its children, and
     * null means nothing matched. The predicate sees candidates in tree order, which field() in
     * MainFrameTest relies on.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the button without waiting, since it may open a modal dialog. */
    static void press(Container root, String text) {
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        SwingUtilities.invokeLater(button::doClick);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 checks, 100 ms apart, give roughly 20 seconds before the AssertionError.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met");
    }

    static <T extends Window> T showing(Class<T> type) throws InterruptedException {
        AtomicReference<T> window = new AtomicReference<>();
        waitFor(() -> {
            // For JDialog, a window counts only if it contains a JOptionPane, so answer() ignores
            // other dialogs. For any other type, any showing instance counts.
            window.set(Arrays.stream(Window.getWindows()).filter(type::isInstance).map(type::cast)
                    .filter(w -> w.isShowing() && (type != JDialog.class || find(w, JOptionPane.class, p -> true) != null))
                    .findFirst().orElse(null));
            return window.get() != null;
        });
        return window.get();
    }

    /** Waits for a message or confirm dialog, presses its first button (OK or Yes) and returns its message. */
    static String answer() throws Exception {
        JDialog dialog = showing(JDialog.class);
        return onEdt(() -> {
            JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
            // The first button found depth-first is clicked, which the method's comment takes to
            // be OK or Yes.
            find(pane, JButton.class, b -> true).doClick();
            return String.valueOf(pane.getMessage());
        });
    }
}
