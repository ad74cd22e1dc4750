/*
 * Gives the widget host a new WidgetFilesFactory for each request. The factory is built with the
 * application context and the request intent.
 */
package com.belvovio.ddna.controller.AppWidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetFilesFactory(this.getApplicationContext(), intent);
    }
}
