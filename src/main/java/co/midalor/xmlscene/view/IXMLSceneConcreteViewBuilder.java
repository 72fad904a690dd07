package co.midalor.xmlscene.view;

import android.view.View;

import co.midalor.sdk.RaveSceneContext;

/** Builds the view of one scene XML element. */
public interface IXMLSceneConcreteViewBuilder {
    View build(RaveSceneContext sceneContext);
}
