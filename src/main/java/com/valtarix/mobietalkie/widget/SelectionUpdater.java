/*
 * Adds the default highlight through the crop window setup, then forces the crop view to redraw.
 * When exactly one crop window exists, it becomes the current, active one.
 */
package com.valtarix.mobietalkie.widget;

final class SelectionUpdater implements Runnable {

    private CropWindowSetup host;

    SelectionUpdater(CropWindowSetup setup) {
        host = setup;
    }

    @Override
    public final void run() {
        CropWindowSetup.addDefaultHighlight(host);
        host.cropImage.cropView.invalidate();
        // A single item is selected automatically
        if (host.cropImage.cropView.cropWindows.size() == 1) {
            host.cropImage.cropWindow = (CropWindow) host.cropImage.cropView.cropWindows.get(0);
            host.cropImage.cropWindow.active = true;
        }
    }
}
