/*
 * Reads back the node that XMLSceneLoader attaches to each view it builds, and searches a view
 * tree depth-first for the view with a given XML id.
 */
package co.midalor.xmlscene.util;

import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.R;

public class XMLSceneUtils {
    /** Node of a view built from a scene element: element name, XML id, CSS class, tap id. */
    public static String[] getNode(View view) {
        Object tag = view.getTag(R.id.css_attribute);
        return tag instanceof String[] ? (String[]) tag : null;
    }

    public static String getXMLId(View view) {
        String[] node = getNode(view);
        return node != null ? node[1] : null;
    }

    public static View findXMLViewById(View root, String xmlId) {
        if (root == null) {
            return null;
        }
        // Calling equals on xmlId lets views without a node or id simply fail to match; children
        // are searched in order, and the first match in pre-order is returned.
        if (xmlId.equals(getXMLId(root))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findXMLViewById(group.getChildAt(i), xmlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
