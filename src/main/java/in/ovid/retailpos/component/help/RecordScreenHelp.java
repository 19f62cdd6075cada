/*
 * Fills the generic help dialog with fixed guidance for record screens: a title, a one-line intro
 * and ten sections of heading and text. Only the three hook methods are overridden, so the layout,
 * scrolling and Close button come unchanged from the base dialog.
 */
package in.ovid.retailpos.component.help;

import javafx.scene.layout.VBox;

/**
 * Help contents for record-editing screens.
 */
public class RecordScreenHelp extends HelpDialog {

    @Override
    protected String getTitle() {
        // The title serves both as the window title and as the heading label at the top of the
        // content.
        return "How to use this screen";
    }

    @Override
    protected String getIntro() {
        // Because it is non-blank, the intro is always shown between the title and the separator.
        return "Use this screen to add, edit, search and manage records.";
    }

    @Override
    protected void addSections(VBox content) {

        addSection(content,
                "Add a new record",
                "Enter the required information in the New Record section and click Save/Add. The record will be saved and appear in the grid.");

        addSection(content,
                "Edit an existing record",
                "Double-click an editable cell to start editing. Change the value and press Enter to save it. For dropdown fields, selecting a value saves the change automatically.");

        addSection(content,
                "Cancel an edit",
                "Press Esc while editing an existing record. The current unsaved edit will be cancelled and the original value will be restored.");

        addSection(content,
                "Cancel a new record",
                "Use the Cancel button in the New Record section. The new record will be discarded and nothing will be saved.");

        // This text describes how the record screens save edits rather than anything in this
        // dialog, so it has to change whenever that saving behaviour changes.
        addSection(content,
                "Important: changes are saved immediately",
                "Changes to an existing record are saved immediately after a successful edit. Once the green check mark is shown, the change has been saved to the database.");

        addSection(content,
                "Revert a saved change",
                "Esc only cancels the current unsaved edit. It does not undo a change that has already been saved. A separate Undo/Revert function can be provided where supported.");

        addSection(content,
                "Search",
                "Enter text in the search box to find records. The search can match values displayed in the grid as well as their underlying values.");

        addSection(content,
                "Sort records",
                "Click a column heading to sort the records. Click the heading again to change the sort direction.");

        addSection(content,
                "Activate / Deactivate",
                "Use the Status button to activate or deactivate a record. Inactive records are displayed differently from active records.");

        addSection(content,
                "Save feedback",
                "A green check mark indicates that the change was saved successfully. If saving fails, an error indicator is shown and the editor remains available so you can correct the value.");
    }
}
