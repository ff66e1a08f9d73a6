package kd.bos.message.mutilLange;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the resource of an enum label; the text is loaded in the current language on each call.
 */
public class MultiLangEnumBridge {

    private final String defaultText;
    private final String resKey;
    private final String resProject;

    public MultiLangEnumBridge(String defaultText, String resKey, String resProject) {
        this.defaultText = defaultText;
        this.resKey = resKey;
        this.resProject = resProject;
    }

    public String loadKDString() {
        // Nothing is cached, so a change of language shows on the next call.
        return ResManager.loadKDString(defaultText, resKey, resProject);
    }
}
