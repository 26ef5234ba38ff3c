package org.eclipse.ui;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.swt.graphics.Image;

/**
 * Plain stand-in of the host's workbench: only the decorator manager, whose label decorator adds
 * nothing.
 */
public interface IWorkbench {

    default IDecoratorManager getDecoratorManager() {
        return () -> new Decorator();
    }

    interface IDecoratorManager {
        ILabelDecorator getLabelDecorator();
    }

    class Decorator extends BaseLabelProvider implements ILabelDecorator {
        @Override
        public Image decorateImage(Image image, Object element) {
            return null;
        }

        @Override
        public String decorateText(String text, Object element) {
            return null;
        }
    }
}
