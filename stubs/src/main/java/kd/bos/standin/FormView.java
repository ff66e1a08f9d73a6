// Stand-in for the platform's form view: runs a form's plug-ins in the platform's order and keeps what a person sees.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    protected final FormShowParameter param;
    /** The form's metadata; null for a form of another module (a blank view without plug-ins). */
    protected final FormMeta meta;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    /** The parent's field an F7 list was opened for. */
    protected String f7Field;
    private FormModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Object> state = new HashMap<>();
    private final Map<String, List<Object>> listeners = new LinkedHashMap<>();
    private FormView lastShown;
    private Object returned;
    private boolean closed;

    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };

    public FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.meta = Metadata.form(param.getFormId());
        if (meta != null) {
            for (String key : meta.hidden) {
                visible.put(key.toLowerCase(), false);
            }
        }
    }

    /** Creates the plug-ins and runs the opening events: a new record when pk is null, else a copy of the stored row. */
    protected void open(Object pk) {
        DynamicObject data;
        if (pk != null) {
            DynamicObject row = Store.get(entity(), pk);
            if (row == null) {
                throw new IllegalArgumentException("No " + entity() + " row " + pk);
            }
            data = row.copy();
        } else {
            data = new DynamicObject(entity(), fields());
        }
        model = new FormModel(this, data, fields());
        createPlugins(meta == null ? null : meta.plugins);
        act(() -> {
            EventObject e = new EventObject(this);
            fire(p -> p.registerListener(e));
            if (pk == null) {
                fire(p -> p.afterCreateNewData(e));
            }
            fire(p -> p.beforeBindData(e));
            fire(p -> p.afterBindData(e));
        });
    }

    protected void createPlugins(List<String> classNames) {
        for (String name : classNames == null ? Collections.<String>emptyList() : classNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + name, e);
            }
        }
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Runs a person's action; a KDBizException from a plug-in ends it and is shown as an error. */
    protected <T> T call(Supplier<T> action) {
        try {
            return action.get();
        } catch (KDBizException e) {
            notifications.add("error: " + e.getMessage());
            return null;
        }
    }

    protected void act(Runnable action) {
        call(() -> {
            action.run();
            return null;
        });
    }

    protected String entity() {
        return meta != null && meta.entity != null ? meta.entity : param.getFormId();
    }

    private Map<String, FieldProp> fields() {
        return meta == null ? Collections.<String, FieldProp>emptyMap() : meta.fields;
    }

    /** The form's field of that name (without case, also entry fields), or null. */
    public FieldProp field(String name) {
        return FormModel.prop(fields(), name);
    }

    /** Registers a listener of that type (click, tab select, before F7 select) on the control with that key. */
    public <T> void listen(Class<T> type, String key, T listener) {
        listeners.computeIfAbsent(type.getSimpleName() + ":" + key.toLowerCase(), k -> new ArrayList<>()).add(listener);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> listeners(Class<T> type, String key) {
        return new ArrayList<>((List<T>) listeners.getOrDefault(type.getSimpleName() + ":" + key.toLowerCase(), Collections.emptyList()));
    }

    /** A control's state: a label's or rich text's text, a tab's active page, a list's multi flag, combo items, F7 filters. */
    public Object state(String key) {
        return state.get(key.toLowerCase());
    }

    public void setState(String key, Object value) {
        state.put(key.toLowerCase(), value);
    }

    // ---- a person's actions

    public void click(String key) {
        act(() -> {
            Control control = getControl(key);
            EventObject e = new EventObject(control == null ? new Control(this, key) : control);
            for (ClickListener listener : listeners(ClickListener.class, key)) {
                listener.click(e);
            }
        });
    }

    public void clickFieldButton(String field) {
        click(field);
    }

    public void itemClick(String key) {
        act(() -> fire(p -> p.itemClick(new ItemClickEvent(key))));
    }

    public void setValue(String field, Object value) {
        act(() -> model.setValue(field, value));
    }

    public void setValue(String field, Object value, int row) {
        act(() -> model.setValue(field, value, row));
    }

    /** Selects a tab page: it becomes the active page of the form's tab, whose listeners get tabSelected. */
    public void selectTab(String tabKey) {
        act(() -> {
            for (Map.Entry<String, String> control : meta.controls.entrySet()) {
                if ("tab".equals(control.getValue())) {
                    setState(control.getKey(), tabKey);
                    for (TabSelectListener listener : listeners(TabSelectListener.class, control.getKey())) {
                        listener.tabSelected(new TabSelectEvent(tabKey));
                    }
                }
            }
        });
    }

    /** Opens the F7 list of a base data field; null when a plug-in cancelled it. */
    @SuppressWarnings("unchecked")
    public ListView openF7(String field) {
        return call(() -> {
            ListShowParameter list = new ListShowParameter();
            list.setFormId(field(field).getBaseEntity());
            List<QFilter> filters = (List<QFilter>) state(field);
            if (filters != null) {
                list.getListFilterParameter().getQFilters().addAll(filters);
            }
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(list);
            for (BeforeF7SelectListener listener : listeners(BeforeF7SelectListener.class, field)) {
                listener.beforeF7Select(e);
            }
            if (e.isCancel()) {
                return null;
            }
            showForm(list, null);
            lastShown.f7Field = field;
            return (ListView) lastShown;
        });
    }

    /** Runs an operation: save, delete, or any other key as Donothing. Null when a plug-in cancelled it. */
    public OperationResult operate(String opKey) {
        return call(() -> {
            ListSelectedRowCollection rows = operationRows();
            FormOperate op = "save".equals(opKey) ? new Save(opKey, rows)
                    : "delete".equals(opKey) ? new Delete(opKey, rows) : new Donothing(opKey, rows);
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, rows);
            fire(p -> p.beforeDoOperation(before));
            if (before.isCancel()) {
                return null;
            }
            OperationResult result = execute(op);
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result);
            fire(p -> p.afterDoOperation(after));
            return result;
        });
    }

    protected ListSelectedRowCollection operationRows() {
        return new ListSelectedRowCollection();
    }

    /** Saves or deletes the form's record in the store; bill numbers are keyed by the pk before the save. */
    protected OperationResult execute(FormOperate op) {
        DynamicObject data = model.getDataEntity();
        Object pk = data.getPkValue();
        Map<Object, String> billNos = new LinkedHashMap<>();
        billNos.put(pk, data.getString("number"));
        List<Object> ids = new ArrayList<>();
        boolean success = true;
        if (op instanceof Save) {
            Date now = new Date();
            if (data.getDataEntityType().getProperties().containsKey("createdate") && data.get("createdate") == null) {
                data.set("createdate", now);
            }
            if (data.getDataEntityType().getProperties().containsKey("modifydate")) {
                data.set("modifydate", now);
            }
            // The record goes into the store as it is, with no validation and no operation
            // plug-ins. The platform's save runs its configured validations first.
            Store.put(data);
            ids.add(data.getPkValue());
        } else if (op instanceof Delete) {
            success = Store.get(entity(), pk) != null;
            if (success) {
                Store.remove(entity(), pk);
                ids.add(pk);
            }
        } else {
            ids.add(pk);
        }
        return new OperationResult(success, billNos, ids);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        act(() -> {
            fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
            fire(p -> p.pageRelease(new EventObject(this)));
        });
        closed = true;
        CloseCallBack callBack = param.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.act(() -> callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returned)));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returned = data;
    }

    // ---- what a run reads

    public List<String> notifications() {
        return notifications;
    }

    public String lastNotification() {
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key.toLowerCase(), true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key.toLowerCase(), true);
    }

    public boolean isEnabled(String key, int row) {
        Boolean rowState = enabled.get(key.toLowerCase() + "#" + row);
        return rowState != null ? rowState : isEnabled(key);
    }

    @SuppressWarnings("unchecked")
    public List<ComboItem> comboItems(String key) {
        return (List<ComboItem>) state(key);
    }

    public Object getValue(String field) {
        return model.getValue(field);
    }

    public FormModel getModel() {
        return model;
    }

    public FormView lastShownForm() {
        return lastShown;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object returnedData() {
        return returned;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    // ---- IFormView

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(), enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase() + "#" + rowIndex, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key.toLowerCase(), show);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    /** The control of that key: its kind comes from the form's controls, else from the field type; null when unknown. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String name = null;
        String kind = null;
        if (meta != null) {
            for (Map.Entry<String, String> c : meta.controls.entrySet()) {
                if (c.getKey().equalsIgnoreCase(key)) {
                    name = c.getKey();
                    kind = c.getValue();
                }
            }
        }
        FieldProp f = field(key);
        if (kind == null && f != null) {
            name = f.getName();
            kind = f.getType();
        }
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "button":
                return (T) new Button(this, name);
            case "label":
                return (T) new Label(this, name);
            case "richtext":
                return (T) new RichTextEditor(this, name);
            case "tab":
                return (T) new Tab(this, name);
            case "billlist":
                return (T) new BillList(this, name);
            case "combo":
                return (T) new ComboEdit(this, name);
            case "mulcombo":
                return (T) new MulComboEdit(this, name);
            case "basedata":
            case "mulbasedata":
                return (T) new BasedataEdit(this, name);
            case "text":
                return (T) new TextEdit(this, name);
            default:
                return (T) new Control(this, name);
        }
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        // The delay is ignored here as well; the message is recorded the same as without it.
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    /** Opens the child form (a blank view when the form has no metadata here). */
    @Override
    public void showForm(FormShowParameter parameter) {
        showForm(parameter, null);
    }

    /** Opens the child form; pk opens that stored row for editing. */
    protected void showForm(FormShowParameter parameter, Object pk) {
        parameter.setParentFormId(param.getFormId());
        lastShown = Forms.open(parameter, this, pk);
    }
}
