package co.midalor.xmlscene.view.impl;

import android.view.View;
import android.widget.LinearLayout;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

/**
 * Base of the widget builders. A subclass names its XML element in a static PEGASUS_XML_TAG_NAME;
 * by default the widget is a vertical container of the element's children.
 */
public abstract class AbsPWidgetBuilder implements IXMLSceneConcreteViewBuilder {
    public static class BuildingResult {
        public View view;
    }

    private final BuildingResult mBuildingResult = new BuildingResult();

    @Override
    public View build(RaveSceneContext sceneContext) {
        mBuildingResult.view = createView(sceneContext);
        return mBuildingResult.view;
    }

    protected View createView(RaveSceneContext sceneContext) {
        LinearLayout layout = new LinearLayout(sceneContext.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public BuildingResult getBuildingResultResult() {
        return mBuildingResult;
    }
}
