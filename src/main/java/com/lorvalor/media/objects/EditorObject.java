/*
 * Serializable editor state: the edit wrappers, the last id, a version, and the screen ratio.
 */
package com.lorvalor.media.objects;

import com.lorvalor.editor.EditObject;

public class EditorObject {

    public EditObject[] editObjects;
    public int lastid;
    public int version;
    public int screenRatioId;
    public float screenRatio;

}
