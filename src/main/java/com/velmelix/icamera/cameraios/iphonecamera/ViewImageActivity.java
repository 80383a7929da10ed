/*
 * Shows the image at the path held in Globals, loaded by Glide into the preview view, and lets the
 * user open that path elsewhere or leave. The edit control passes the path and this app's package
 * name to OpenFile.openPath, while both back controls route through onBackPressed.
 */
package com.velmelix.icamera.cameraios.iphonecamera;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.camera.ios.base.common.helpers.Globals;
import app.camera.ios.base.common.helpers.ViewExtensions;

import com.bumptech.glide.Glide;

import kotlin.Unit;

public final class ViewImageActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        Glide.with(this).load(Globals.getImagePath())
                .into((ImageView) findViewById(R.id.ivPreview));
        TextView tvEdit = findViewById(R.id.tvEdit);
        ViewExtensions.onSingleClick(tvEdit, 500L, () -> {
            String path = Globals.getImagePath();
            // With no stored path the edit tap does nothing.
            if (path != null) {
                d.i.a.l.OpenFile.openPath(this, path, false, "com.velmelix.icamera.cameraios.iphonecamera");
            }
            return Unit.INSTANCE;
        });
        TextView tvBack = findViewById(R.id.tvBack);
        if (tvBack != null) {
            ViewExtensions.onSingleClick(tvBack, 500L, () -> {
                onBackPressed();
                return Unit.INSTANCE;
            });
        }
        ImageView imgBack = findViewById(R.id.img_back);
        if (imgBack != null) {
            ViewExtensions.onSingleClick(imgBack, 500L, () -> {
                onBackPressed();
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void onBackPressed() {
        // finish runs after the default back handling, so the screen also closes when super does
        // not end it.
        super.onBackPressed();
        finish();
    }
}
