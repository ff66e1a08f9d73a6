// Stand-in for the platform's permission service: works on the grants the stand-in holds.
package kd.bos.servicehelper.permission;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.permission.model.PermResult;
import kd.bos.standin.Platform;
import kd.bos.standin.Store;

public class PermissionServiceHelper {

    /** The stand-in's entity of admin role entries: a row per entry id. */
    private static final String ADMIN_ENTRIES = "perm_adminentry";

    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        // appId is ignored in this stub. The platform checks the grant within that app.
        return Platform.hasGrant(String.valueOf(userId), entityNumber, permItemId);
    }

    /**
     * Each row {entity, oldItem, entity2, newItem, Long[] adminEntryIds}: every holder of (entity, oldItem)
     * and each admin role entry also gets (entity2, newItem). Empty rows are skipped; a row naming an admin
     * role entry that is not in ADMIN_ENTRIES stops the upgrade with a not-ok result and the reason in processInfo.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder processInfo) {
        for (Object[] row : rows) {
            if (row.length == 0) {
                continue;
            }
            Set<String> holders = new LinkedHashSet<>(Platform.holders((String) row[0], (String) row[1]));
            for (Long entryId : (Long[]) row[4]) {
                if (Store.get(ADMIN_ENTRIES, entryId) == null) {
                    processInfo.append("admin role entry not found: ").append(entryId).append('\n');
                    return new PermResult(false);
                }
                holders.add("role:" + entryId);
            }
            for (String holder : holders) {
                Platform.grant(holder, (String) row[2], (String) row[3]);
            }
            processInfo.append(row[0]).append(' ').append(row[1]).append(" -> ").append(row[2]).append(' ')
                    .append(row[3]).append(": ").append(holders.size()).append(" holders\n");
        }
        return new PermResult(true);
    }
}
