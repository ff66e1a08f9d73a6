// Stand-in for the platform's part in a run: puts a few channels in the store, opens the channel list,
// acts on it as a person would and prints what the list shows.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        Object sms = null;
        for (String number : new String[] {"sysnotice", "email", "sms"}) {
            DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("msg_channel");
            channel.set("number", number);
            channel.set("name", number.toUpperCase());
            SaveServiceHelper.save(new DynamicObject[] {channel});
            sms = channel.getPkValue();
        }
        ListView list = Forms.openList("msg_channel", null);
        print("channels shown", list);
        list.selectRows(sms);
        list.operate("enable");
        System.out.println("enable sms: " + list.lastNotification());
        list.selectRows(list.rows().get(0).getPkValue(), sms);
        list.operate("delete");
        System.out.println("delete email and sms: " + list.lastNotification());
        list.selectRows(sms);
        list.operate("delete");
        print("after deleting sms", list);
        for (DynamicObject log : Store.rows("bos_log_operation")) {
            System.out.println("log: " + log.getString("opname") + " - " + log.getString("opdescription"));
        }
    }

    private static void print(String title, ListView list) {
        StringBuilder text = new StringBuilder(title).append(':');
        for (DynamicObject row : list.rows()) {
            text.append(' ').append(row.getString("number")).append(row.getBoolean("enable") ? "(enabled)" : "");
        }
        System.out.println(text);
    }
}
