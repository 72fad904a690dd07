/*
 * Builds view trees from scene XML in the app assets and styles them from a scene CSS file.
 * loadSceneXML parses the XML, and build walks it recursively, creating one view per element and
 * tagging each view with its element name, id, class and tap id. applyCSS later matches selectors
 * against those tags through XMLSceneUtils.getNode, so it can only style views built here.
 */
package co.midalor.xmlscene;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.midalor.sdk.R;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.UserProfilePictureWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns a scene XML file of the scene assets (assets/resources/default/Scenes/) into Android views
 * and applies a scene CSS file to them.
 * <p>
 * Elements: vbox, hbox, frame (containers), label, button, input, image, checkbox, spinner, and the
 * registered widgets (named by their builder's PEGASUS_XML_TAG_NAME). Attributes: id, class, tap,
 * text, hint (texts are localized keys). CSS: rules of "#id", ".class" or element selectors
 * (comma-separated) with background-color, color, font-size, text-align (center), padding, margin,
 * width, height (dp) and display (none); later rules win.
 */
public class XMLSceneLoader {
    private static final String TAG = "XMLSceneLoader";
    private static final String SCENES_PATH = "resources/default/Scenes/";
    /**
     * Maps a tag name to a builder class. build checks this map before the built-in names, so a
     * registered tag can shadow vbox, label and the rest.
     */
    private static final Map<String, Class<? extends AbsPWidgetBuilder>> sBuilders = new HashMap<String, Class<? extends AbsPWidgetBuilder>>();

    static {
        // GplusLoginWidgetBuilder inherits from the Facebook builder but declares its own
        // PEGASUS_XML_TAG_NAME; getField finds the subclass's field first, so it is registered as
        // gplus-login-widget.
        registerBuilder(FacebookLoginWidgetBuilder.class);
        registerBuilder(GplusLoginWidgetBuilder.class);
        registerBuilder(EditProfilePictureWidget.class);
        registerBuilder(RaveConnectFriendsWidget.class);
        registerBuilder(UserProfilePictureWidget.class);
    }

    /**
     * Reads the static tag field by reflection, hence get(null). A class without that field is
     * logged and skipped, and a second class with the same tag replaces the first.
     */
    public static void registerBuilder(Class<? extends AbsPWidgetBuilder> builderClass) {
        try {
            sBuilders.put((String) builderClass.getField("PEGASUS_XML_TAG_NAME").get(null), builderClass);
        } catch (Exception e) {
            RaveLog.e(TAG, "No PEGASUS_XML_TAG_NAME in " + builderClass.getName(), e);
        }
    }

    /**
     * Any failure, from a missing asset to an unknown element, is logged; if it happens before
     * addView, parent is left unchanged, because the whole tree is built first.
     */
    public static void loadSceneXML(RaveSceneContext scene, String xmlFileName, ViewGroup parent) {
        try {
            InputStream in = scene.getContext().getAssets().open(SCENES_PATH + xmlFileName);
            Element root;
            try {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
            View view = build(scene, root);
            parent.addView(view);
            scene.hashTaggedIds(view);
        } catch (Exception e) {
            RaveLog.e(TAG, "Unable to load scene " + xmlFileName, e);
        }
    }

    private static View build(final RaveSceneContext scene, Element element) throws Exception {
        String name = element.getTagName();
        Class<? extends AbsPWidgetBuilder> builderClass = sBuilders.get(name);
        View view;
        if (builderClass != null) {
            // Each element gets a fresh builder instance, which needs a public no-argument
            // constructor; that instance holds the widget's state and is handed to the scene under
            // the element's id.
            AbsPWidgetBuilder builder = builderClass.newInstance();
            view = builder.build(scene);
            scene.addBuilder(element.getAttribute("id"), builder);
        } else if (name.equals("vbox") || name.equals("hbox")) {
            LinearLayout layout = new LinearLayout(scene.getContext());
            layout.setOrientation(name.equals("vbox") ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            view = layout;
        } else if (name.equals("frame")) {
            view = new FrameLayout(scene.getContext());
        } else if (name.equals("label")) {
            view = new TextView(scene.getContext());
        } else if (name.equals("button")) {
            view = new Button(scene.getContext());
        } else if (name.equals("input")) {
            view = new EditText(scene.getContext());
        } else if (name.equals("image")) {
            view = new ImageView(scene.getContext());
        } else if (name.equals("checkbox")) {
            view = new CheckBox(scene.getContext());
        } else if (name.equals("spinner")) {
            view = new ProgressBar(scene.getContext());
        } else {
            throw new IllegalArgumentException("Unknown scene element " + name);
        }

        // Order is what getNode readers rely on: 0 element name, 1 id, 2 class, 3 tap id, with
        // absent attributes stored as null; applyRule compares entries 0 to 2.
        view.setTag(R.id.css_attribute, new String[] { name, attribute(element, "id"), attribute(element, "class"), attribute(element, "tap") });
        // Button, EditText and CheckBox are TextView subclasses, so text and hint apply to them
        // too; the values are keys resolved by the scene.
        if (view instanceof TextView && element.hasAttribute("text")) {
            ((TextView) view).setText(scene.getLocalizedString(element.getAttribute("text")));
        }
        if (view instanceof TextView && element.hasAttribute("hint")) {
            ((TextView) view).setHint(scene.getLocalizedString(element.getAttribute("hint")));
        }
        // Set after the builder's createView, and setOnClickListener replaces an earlier listener,
        // so a tap attribute on the login button or on the picture picker overrides their own
        // click handling.
        final String tapId = attribute(element, "tap");
        if (tapId != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scene.onTap(tapId, v);
                }
            });
        }
        // Only element children are built, so whitespace text and comments between tags are
        // skipped; this also holds for widgets whose view is a ViewGroup.
        if (view instanceof ViewGroup) {
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    ((ViewGroup) view).addView(build(scene, (Element) child));
                }
            }
        }
        return view;
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Parses with string splits, not a CSS parser. A read failure is logged and nothing gets
     * styled, but a bad color or number in a declaration throws out of this method and skips the
     * remaining rules.
     */
    public static void applyCSS(RaveSceneContext scene, String cssFileName, View root) {
        String css;
        try {
            InputStream in = scene.getContext().getAssets().open(SCENES_PATH + cssFileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // (?s) lets the dot cross newlines and .*? stops at the first closing marker, so
            // multi-line comments go without swallowing the rules between two comments.
            css = out.toString("UTF-8").replaceAll("(?s)/\\*.*?\\*/", "");
        } catch (Exception e) {
            RaveLog.e(TAG, "Unable to load style sheet " + cssFileName, e);
            return;
        }
        // Example: "#title, .big { color: #fff; font-size: 18 }" yields the selectors "#title" and
        // ".big", each applied with the text after the brace; any text after the last } has no {
        // and is skipped.
        for (String rule : css.split("}")) {
            int brace = rule.indexOf('{');
            if (brace < 0) {
                continue;
            }
            for (String selector : rule.substring(0, brace).split(",")) {
                applyRule(root, selector.trim(), rule.substring(brace + 1));
            }
        }
    }

    /**
     * Walks the whole subtree for one selector, matching exactly on name, "#" + id or "." + class,
     * so compound or descendant selectors never match. A declaration needs at least one character
     * before its colon, so blank parts are ignored.
     */
    private static void applyRule(View view, String selector, String declarations) {
        String[] node = XMLSceneUtils.getNode(view);
        if (node != null && (selector.equals(node[0]) || selector.equals("#" + node[1]) || selector.equals("." + node[2]))) {
            for (String declaration : declarations.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0) {
                    applyProperty(view, declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyRule(group.getChildAt(i), selector, declarations);
            }
        }
    }

    /**
     * color, font-size and text-align need a TextView. Any property not handled by the earlier
     * branches, including those on other views, falls into the layout-params branch, where only
     * width, height and margin change anything.
     */
    private static void applyProperty(View view, String property, String value) {
        if (property.equals("background-color")) {
            view.setBackgroundColor(Color.parseColor(value));
        } else if (property.equals("color") && view instanceof TextView) {
            ((TextView) view).setTextColor(Color.parseColor(value));
        } else if (property.equals("font-size") && view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(value));
        } else if (property.equals("text-align") && view instanceof TextView && value.equals("center")) {
            ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (property.equals("padding")) {
            int padding = dp(view, value);
            view.setPadding(padding, padding, padding, padding);
        } else if (property.equals("display") && value.equals("none")) {
            view.setVisibility(View.GONE);
        } else if (view.getLayoutParams() != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (property.equals("width")) {
                params.width = dp(view, value);
            } else if (property.equals("height")) {
                params.height = dp(view, value);
            } else if (property.equals("margin") && params instanceof ViewGroup.MarginLayoutParams) {
                int margin = dp(view, value);
                ((ViewGroup.MarginLayoutParams) params).setMargins(margin, margin, margin, margin);
            }
            view.setLayoutParams(params);
        }
    }

    /**
     * Converts dp to pixels and truncates: "16" at density 2.0 gives 32, and "0.7" at density 1.0
     * gives 0.
     */
    private static int dp(View view, String value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(value), view.getResources().getDisplayMetrics());
    }
}
