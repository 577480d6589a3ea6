/*
 * Declares an empty abstract holder with a type parameter for an EditObject subtype.
 */
package app.base.editor;

import com.lorvalor.editor.EditObject;

public abstract class EditObjectHolder <T extends EditObject> {
}
