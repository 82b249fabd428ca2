/*
 * Java-side scene node whose state is mirrored into a native library through static methods keyed
 * by an integer ID taken from a shared counter. Most setters update a Java field and then pass the
 * ID and the new values to a matching native call. A parent-child tree is kept both in the
 * children vector and natively, through paired add and remove calls. Visibility, enable, freeze
 * and selection changes also build a JSON event that names this object as its source and hand it
 * to an actions manager. execute maps incoming action names back onto those setters, and transform
 * deltas are refused while the object is frozen.
 */
package com.cydarix.armediametasdk.rendering.core;

import android.util.Log;

import com.cydarix.armediametasdk.math.Vector3f;
import com.cydarix.armediametasdk.math.Vector4f;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representation for the mobile SDK
 */
public class ARObject implements IARMediaEventSourceListener, IARMediaActionExecuterListener {

    /**
     * Loads the armedia library once, when the class is first initialized; every native method
     * below depends on it, and a missing library raises UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("armedia");
    }

    // MARK: - Properties
    protected int obj_id;

    /**
     * Read directly by the event builders as the "source" value, with null reported as
     * "_anonymous_". Assigning it directly skips the native update that setName performs.
     */
    public String name;
    
    /**
     * Public and shared by reference, so writes through it or through getTranslation change the
     * Java copy without any native call.
     */
    public Vector3f translation;

    protected Vector3f scale;
    
    protected Vector4f rotation;
    
    public boolean enabled;
    
    protected boolean visible;
    
    protected boolean selected;
    
    protected boolean billboard;
    
    /**
     * Blocks only transalteBy, rotateBy and scaleBy; the set methods and resetTransforms still
     * apply while frozen.
     */
    protected boolean freezed;
    
    /**
     * Decides whether destroy also destroys the native object; both constructors leave it false.
     */
    protected boolean isGroup;
    
    /**
     * Process-wide counter that is pre-incremented, so the first object gets ID 1 and each later
     * one gets the next integer.
     */
    private static int OBJECT_ID = 0;
    
    /**
     * Java mirror of the native child list; destroy sets it to null.
     */
    protected Vector<ARObject> children;
    
    /**
     * Receives the deselect, show/hide, enable/disable and freeze events; when it is null, those
     * events are only logged.
     */
    ARMediaActionsManager actions_manager;


    // MARK: - Lifecycle

    public ARObject() {

        // Allocates an ID but creates nothing natively; ARText builds its own native counterpart
        // under this ID.
        obj_id = ++OBJECT_ID;
        name = "";
        translation = new Vector3f();
        scale = new Vector3f(1, 1, 1);
        // (0,0,0,1) is the identity quaternion, so a new object starts unrotated.
        rotation = new Vector4f(0, 0, 0, 1);
        enabled = true;
        visible = true;
        selected = false;
        billboard = false;
        freezed = false;
        children = new Vector<ARObject>();
        isGroup = false;

    }

    public ARObject(boolean create) {

        obj_id = ++OBJECT_ID;
        name = "";
        translation = new Vector3f();
        scale = new Vector3f(1, 1, 1);
        rotation = new Vector4f(0, 0, 0, 1);
        enabled = true;
        visible = true;
        selected = false;
        billboard = false;
        freezed = false;
        children = new Vector<ARObject>();
        isGroup = false;
        // Unlike the no-argument constructor, this one registers the new ID with the native layer.
        nativeCreateObjectWithID(obj_id);

    }

    public void destroy() {

        // Detaches every child natively while the vector is still set; the children themselves are
        // not destroyed.
        for (int i = 0; i < children.size(); ++i) {

            ARObject child = children.get(i);
            nativeRemoveChildWithID(obj_id, child.obj_id);

        }

        if (isGroup)
            nativeDestroyObjectWithID(obj_id);

        children.clear();
        // From here on children is null, so addChild, removeChild, destroy and the billboard
        // methods would throw. searchForObjectWithObjectId checks for null, and getAllChildren
        // returns null.
        children = null;

    }


    // MARK: - Children management

    /**
     * Add a child object to this object
     *
     * @param object ARObject
     */
    public void addChild(ARObject object) {

        if (object == null)
            return;
        // contains relies on equals, which is not overridden here, so the same child instance is
        // never listed or sent to native twice.
        if (children.contains(object))
            return;

        children.add(object);
        nativeAddChildWithID(obj_id, object.obj_id);

    }

    /**
     * Remove the child object from this object
     *
     * @param object ARObject
     */
    public void removeChild(ARObject object) {

        if (object == null)
            return;

        int index = children.indexOf(object);
        if (index != -1)
            children.remove(index);

        // Runs even when the object was not in the Java list, so native removal is attempted
        // regardless.
        nativeRemoveChildWithID(obj_id, object.obj_id);

    }

    /**
     * Get a vector of all children for this object
     *
     * @return Vector of ARObjects
     */
    public Vector<ARObject> getAllChildren() {
        // Returns the live vector, not a copy; adding or removing through it skips the native
        // calls.
        return children;
    }

    /**
     * Set the name for this object
     *
     * @param name String name of object
     */
    public void setName(String name) {
        this.name = name;
        // The native side receives the same value, null included.
        nativeSetName(obj_id, name);
    }

    /**
     * Return name of the object
     *
     * @return String name of object
     */
    @Override
    public String getName() {
        return name;
    }


    // MARK: - Visibility

    /**
     * returns true or false if object is selected
     *
     * @return bool is object selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Set object selection state. true for selected and false for not selected
     *
     * @param set bool set
     */
    public void setSelected(boolean set) {

        // Selection has no native call; it only updates the flag and raises an event.
        selected = set;

        if (selected) {

            JSONObject json = new JSONObject();
            try {

                // The event is shaped as {"name":"on_object_selected","source":<name>}; the
                // deselect branch differs only in the event name.
                json.put("name", "on_object_selected");
                json.put("source", (name != null) ? name : "_anonymous_");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            ARMediaEvent e = new ARMediaEvent(json);

            // Selection events go to the shared ARMediaActionsManager instance, not to the manager
            // set through setActionsManager.
            if(ARMediaActionsManager.getInstance() != null)
                ARMediaActionsManager.getInstance().handle(e);
            else
                Log.i("DEBUG", "empty actions manager...");

        }
        else {

            JSONObject json = new JSONObject();
            try {

                json.put("name", "on_object_deselected");
                json.put("source", (name != null) ? name : "_anonymous_");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            ARMediaEvent e = new ARMediaEvent(json);

            // Deselection uses the per-object manager instead, so the event is only logged when
            // none was set.
            if(actions_manager != null)
                actions_manager.handle(e);
            else
                Log.i("DEBUG", "empty actions manager...");

        }

    }

    /**
     * return visibility of object
     *
     * @return bool is visible or not
     */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean set) {
        visible = set;
        // Native visibility is updated before the event fires, so actions run against the new
        // state.
        nativeSetVisible(obj_id, visible);

        JSONObject json = new JSONObject();
        try {

            // true raises on_show and false raises on_hide; the event fires even when the value is
            // unchanged.
            json.put("name", (visible) ? "on_show" : "on_hide");
            json.put("source", (name != null) ? name : "_anonymous_");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ARMediaEvent e = new ARMediaEvent(json);

        if(actions_manager != null)
            actions_manager.handle(e);
        else
            Log.i("DEBUG", "empty actions manager...");

    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean set) {
        enabled = set;
        nativeSetEnabled(obj_id, enabled);

        JSONObject json = new JSONObject();
        try {

            // Follows the same pattern as setVisible: the native update comes first, then
            // on_enable or on_disable.
            json.put("name", (enabled) ? "on_enable" : "on_disable");
            json.put("source", (name != null) ? name : "_anonymous_");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ARMediaEvent e = new ARMediaEvent(json);

        if(actions_manager != null)
            actions_manager.handle(e);
        else
            Log.i("DEBUG", "empty actions manager...");
    }

    /**
     * a freezed object will not accept further changes in transformations.
     *
     * @param set
     */
    public void setFreezed(boolean set) {
        // Freeze is Java-only state; nothing is sent natively.
        freezed = set;

        JSONObject json = new JSONObject();
        try {

            json.put("name", (freezed) ? "on_freeze" : "on_unfreeze");
            json.put("source", (name != null) ? name : "_anonymous_");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ARMediaEvent e = new ARMediaEvent(json);

        if(actions_manager != null)
            actions_manager.handle(e);
        else
            Log.i("DEBUG", "empty actions manager...");
    }

    public boolean isBillboard() {
        return billboard;
    }

    public void setBillboard(boolean set) {
        billboard = set;
        // No event is raised for billboard changes.
        nativeSetBillboard(obj_id, billboard);
    }


    // MARK: - Transformations

    public Vector3f getTranslation()  {
        return translation;
    }

    public void setTranslation(Vector3f translation)  {
        // Keeps the caller's vector itself, so later changes to it alter this object's Java state
        // without reaching native.
        this.translation = translation;
        nativeSetTranslation(obj_id, this.translation.x, this.translation.y, this.translation.z);
    }

    public Vector4f getRotation() {
        return rotation;
    }

    public void setRotation(Vector4f rotation) {
        this.rotation = rotation;
        // Components are sent as x, y, z, w, with w last as in the identity (0,0,0,1).
        nativeSetRotation(obj_id, this.rotation.x, this.rotation.y, this.rotation.z, this.rotation.w);
    }

    public Vector3f getScale() {
        return scale;
    }

    public void setScale(Vector3f scale) {
        this.scale = scale;
        nativeSetScale(obj_id, this.scale.x, this.scale.y, this.scale.z);
    }

    public void transalteBy(Vector3f translation) {
        if (freezed)
            return;
        // Java keeps the accumulated position while native receives only the delta; for example,
        // (1,2,3) moved by (0,1,0) becomes (1,3,3).
        this.translation = new Vector3f(this.translation.x + translation.x, this.translation.y + translation.y, this.translation.z + translation.z);
        nativeTranslateBy(obj_id, translation.x, translation.y, translation.z);
    }

    public void rotateBy(Vector4f rotation) {
        if (freezed)
            return;

        // The stored rotation becomes rotation * this.rotation (the delta applied after it).
        Vector4f r = this.rotation;
        // Example: with the current rotation at identity (0,0,0,1), every term involving r.x, r.y
        // and r.z drops out, and the result equals the delta itself.
        this.rotation = new Vector4f(rotation.w * r.x + rotation.x * r.w + rotation.y * r.z - rotation.z * r.y,
                rotation.w * r.y - rotation.x * r.z + rotation.y * r.w + rotation.z * r.x,
                rotation.w * r.z + rotation.x * r.y - rotation.y * r.x + rotation.z * r.w,
                rotation.w * r.w - rotation.x * r.x - rotation.y * r.y - rotation.z * r.z);
        nativeRotateBy(obj_id, rotation.x, rotation.y, rotation.z, rotation.w);
    }

    public void scaleBy(Vector3f scale) {

        if (freezed)
            return;
        // Component-wise product: a scale of (2,1,1) scaled by (0.5,3,1) gives (1,3,1), and a zero
        // component collapses that axis.
        this.scale = new Vector3f(this.scale.x * scale.x, this.scale.y * scale.y, this.scale.z * scale.z);
        nativeScaleBy(obj_id, scale.x, scale.y, scale.z);
    }

    public void resetTransforms() {

        // Translation and scale are reset in place, so any vector shared through the getters or
        // setters changes too, while rotation gets a new identity quaternion. This runs even while
        // the object is frozen.
        translation.x = translation.y = translation.z = 0;
        rotation = new Vector4f(0, 0, 0, 1);
        scale.x = scale.y = scale.z = 1;
        nativeResetTransforms(obj_id);

    }

    /**
     * Depth-first, pre-order search that checks this object, then each child subtree in list
     * order, and returns the first match or null.
     */
    public ARObject searchForObjectWithObjectId(int obj_id) {

        if(this.obj_id == obj_id)
            return this;
        else {

            Log.i("INFO", "searchForObjectWithObjectId - this.obj_id: " + this.obj_id);
            Log.i("INFO", "searchForObjectWithObjectId - obj_id: " + obj_id);

            // Guards against destroyed objects, whose children is null.
            if (children != null) {

                for (int i = 0; i < children.size(); ++i) {

                    ARObject aro = children.get(i);
                    ARObject result = aro.searchForObjectWithObjectId(obj_id);
                    if (result != null)
                        return result;

                }

            }

        }

        return null;

    }

    public int getObjectIdentifier() {
        return obj_id;
    }

    /**
     * disable the Billboarding effect of this object and its children
     */
    protected void disableBillboarding() {

        // Children are cleared before this object, so the whole subtree ends with billboard off,
        // each node through setBillboard and its native call.
        for (int i = 0; i < children.size(); ++i) {

            ARObject aro = children.get(i);
            aro.disableBillboarding();

        }

        setBillboard(false);

    }

    /**
     * notify this object and its children of a change in device orientation so they can readjust their billboarding angle
     *
     * @param orientation
     */
    public void adjustBillboardForOrientation(int orientation) {

        // The native call runs for this object whatever its billboard flag.
        nativeAdjustBillboardForOrientation(obj_id, orientation);

        // A non-billboard object passes the orientation down. A billboarded one instead switches
        // billboarding off throughout its children's subtrees, which then get no orientation call.
        if (!billboard) {

            for (int i = 0; i < children.size(); ++i) {

                ARObject aro = children.get(i);
                aro.adjustBillboardForOrientation(orientation);

            }

        }
        else {

            for (int i = 0; i < children.size(); ++i) {

                ARObject aro = children.get(i);
                aro.disableBillboarding();

            }

        }

    }


    // MARK: - Actions

    @Override
    public void setActionsManager(ARMediaActionsManager manager) {
        // Sets only the field used by the show/hide, enable/disable, freeze and deselect events.
        actions_manager = manager;
    }

    @Override
    public void execute(ARMediaAction action) {

        if(action == null)
            return;

        // Maps six action names onto the setters, each of which raises its own event; any other
        // name, or a null action, does nothing.
        if(action.getName().equals("enable"))
            setEnabled(true);
        else if(action.getName().equals("disable"))
            setEnabled(false);
        else if(action.getName().equals("show"))
            setVisible(true);
        else if(action.getName().equals("hide"))
            setVisible(false);
        else if(action.getName().equals("select"))
            setSelected(true);
        else if(action.getName().equals("deselect"))
            setSelected(false);

    }


    // MARK: - Native interface

    protected static native void nativeCreateObjectWithID(int objectId);
    protected static native void nativeDestroyObjectWithID(int obj_id);
    protected static native void nativeAddChildWithID(int objectId, int childId);
    protected static native void nativeRemoveChildWithID(int objectId, int childId);
    protected static native void nativeSetName(int objectId, String name);
    protected static native void nativeSetVisible(int objectId, boolean visible);
    protected static native void nativeSetEnabled(int objectId, boolean enabled);
    protected static native void nativeSetBillboard(int objectId, boolean billboard);
    protected static native void nativeSetTranslation(int objectId, float X, float Y, float Z);
    protected static native void nativeSetRotation(int objectId, float X, float Y, float Z, float W);
    protected static native void nativeSetScale(int objectId, float X, float Y, float Z);
    protected static native void nativeAdjustBillboardForOrientation(int objectId, int orientation);
    protected static native void nativeTranslateBy(int objectId, float X, float Y, float Z);
    protected static native void nativeRotateBy(int objectId, float X, float Y, float Z, float W);
    protected static native void nativeScaleBy(int objectId, float X, float Y, float Z);
    protected static native void nativeResetTransforms(int objectId);

}
