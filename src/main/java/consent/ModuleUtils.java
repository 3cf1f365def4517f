/*
 * Counts content items of modules: either the direct items of one module, or, recursively, the
 * items of every expanded branch.
 */
package consent;

import android.text.TextUtils;

import app.model.ConsentItemModel;

class ModuleUtils {
    /**
     * Direct children plus the module's own text items; grandchildren are not included.
     */
    static int countItems(ConsentModule consentModule) {
        if (consentModule == null) {
            return 0;
        }

        int contentCount = 0;
        if (consentModule.getChildren() != null) {
            contentCount += consentModule.getChildren().size();
        }

        contentCount += countContentItems(consentModule.getText());
        return contentCount;
    }

    /**
     * Nothing counts without primary text. Otherwise it counts 1 for the primary text, one per
     * sub-item, and 1 for non-empty secondary text, so primary text with two sub-items and
     * secondary text gives 4.
     */
    static int countContentItems(ConsentItemModel itemModel) {
        int contentCount = 0;
        if (hasTitle(itemModel)) {
            contentCount += 1;
            if (itemModel.getItems() != null) {
                contentCount += itemModel.getItems().size();
            }

            if (!TextUtils.isEmpty(itemModel.getSecondaryText())) {
                contentCount += 1;
            }
        }
        return contentCount;
    }

    /**
     * A hidden module adds nothing, not even its children. A visible one adds its text items, one
     * per child, and each child's own visible count, e.g. 2 + 3 children + 2 from one open child =
     * 7.
     */
    static int countVisibleItems(ConsentModule consentModule) {
        if (consentModule == null) {
            return 0;
        }

        int contentCount = 0;
        if (consentModule.isVisible()) {
            contentCount += countContentItems(consentModule.getText());

            if (consentModule.hasChildren()) {
                contentCount += consentModule.getChildren().size();
                for (ConsentModule childModule : consentModule.getChildren()) {
                    contentCount += countVisibleItems(childModule);
                }
            }
        }
        return contentCount;
    }

    static boolean hasTitle(ConsentItemModel itemModel) {
        return itemModel != null && !TextUtils.isEmpty(itemModel.getPrimaryText());
    }
}
