package in.ovid.retailpos;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import org.testfx.util.WaitForAsyncUtils;

/** Test helper: loads a view as MainController and the start path do and shows it in the given stage. */
public final class TestViews {
    private TestViews() {
    }

    /** Returns the loader, so a test can reach the view's root and controller. */
    public static FXMLLoader show(Stage stage, String fxml) throws Exception {
        // asyncFx runs the block on the FX thread; get() waits for it and rethrows any failure.
        return WaitForAsyncUtils.asyncFx(() -> {
            // A path without a leading "/" resolves against this class's package.
            FXMLLoader loader = new FXMLLoader(TestViews.class.getResource(fxml));
            Parent root = loader.load();
            stage.setScene(new Scene(root, 1280, 800));
            stage.show();
            // CSS and layout are applied now, so sizes and lookups are ready before the test reads
            // them.
            root.applyCss();
            root.layout();
            return loader;
        }).get();
    }
}
