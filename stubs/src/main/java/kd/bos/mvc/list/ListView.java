// Stand-in for the platform's list view: runs a list's plug-ins over the stored rows of its entity.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FieldProp;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

public class ListView extends FormView implements IListView {

    private final List<Object> selected = new ArrayList<>();
    private final Map<String, List<ComboItem>> filterItems = new HashMap<>();
    private final Map<String, List<ValueMapItem>> columnItems = new HashMap<>();
    private List<QFilter> personFilters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private Object focus;

    public ListView(ListShowParameter param, FormView parent) {
        super(param, parent);
    }

    @Override
    protected void open(Object pk) {
        createPlugins(meta == null ? null : meta.listPlugins);
        act(() -> {
            EventObject e = new EventObject(this);
            fire(p -> p.registerListener(e));
            FilterContainerInitArgs filters = new FilterContainerInitArgs();
            for (String field : meta == null ? Collections.<String>emptyList() : meta.filterColumns) {
                filters.getCommonFilterColumns().add(new CommonFilterColumn(field, comboItemsOf(field)));
                filters.getSchemeFilterColumns().add(new SchemeFilterColumn(field, comboItemsOf(field)));
            }
            list(p -> p.filterContainerInit(filters));
            for (FilterColumn column : filters.getCommonFilterColumns()) {
                filterItems.put(column.getFieldName().toLowerCase(), column.getComboItems());
            }
            for (String field : meta == null ? Collections.<String>emptyList() : meta.listColumns) {
                FieldProp f = field(field);
                List<ValueMapItem> items = new ArrayList<>();
                if (f instanceof ComboProp) {
                    items.addAll(((ComboProp) f).getComboItems());
                }
                ListColumnCompareTypesSetEvent event = new ListColumnCompareTypesSetEvent(field, items);
                list(p -> p.listColumnCompareTypesSet(event));
                columnItems.put(field.toLowerCase(), event.getComboItems());
            }
            fire(p -> p.beforeBindData(e));
            refresh();
            fire(p -> p.afterBindData(e));
        });
    }

    private List<ComboItem> comboItemsOf(String field) {
        List<ComboItem> items = new ArrayList<>();
        FieldProp f = field(field);
        if (f instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) f).getComboItems()) {
                items.add(new ComboItem(item.getName(), item.getValue()));
            }
        }
        return items;
    }

    private void list(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Loads the rows again: setFilter, beforeCreateListDataProvider, getData, packageData per row. */
    @Override
    public void refresh() {
        SetFilterEvent filterEvent = new SetFilterEvent(new ArrayList<>(personFilters));
        list(p -> p.setFilter(filterEvent));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(new ListDataProvider());
        list(p -> p.beforeCreateListDataProvider(args));
        ListFilterParameter listFilter = getFormShowParameter().getListFilterParameter();
        List<QFilter> all = new ArrayList<>(listFilter.getQFilters());
        if (listFilter.getFilter() != null) {
            all.add(listFilter.getFilter());
        }
        all.addAll(filterEvent.getQFilters());
        all.addAll(filterEvent.getCustomQFilters());
        ListDataProvider provider = args.getListDataProvider();
        provider.entity = entity();
        provider.filters = all.toArray(new QFilter[0]);
        // All matching rows load in one call, from 0 with a limit of Integer.MAX_VALUE, so this
        // stub shows no paging, unlike the platform's list, which fetches its rows one page at a
        // time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        for (DynamicObject row : rows) {
            list(p -> p.packageData(new PackageDataEvent(row)));
        }
        selected.removeIf(pk -> row(pk) == null);
    }

    private DynamicObject row(Object pk) {
        for (DynamicObject row : rows) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                return row;
            }
        }
        return null;
    }

    private DynamicObject shown(Object pk) {
        DynamicObject row = row(pk);
        if (row == null) {
            throw new IllegalArgumentException("The list does not show row " + pk);
        }
        return row;
    }

    private static ListSelectedRow selectedRow(DynamicObject row) {
        return new ListSelectedRow(row.getPkValue(), row.getString("number"), row.getString("name"));
    }

    // ---- a person's actions

    /** Replaces the selection with these shown rows. */
    public void selectRows(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(shown(pk).getPkValue());
        }
    }

    /** Clicks a row: it becomes the focused row and joins the selection; the plug-ins get listRowClick. */
    public void clickRow(Object pk) {
        act(() -> {
            DynamicObject row = shown(pk);
            focus = row.getPkValue();
            if (!selected.contains(focus)) {
                selected.add(focus);
            }
            ListRowClickEvent event = new ListRowClickEvent(selectedRow(row), getSelectedRows());
            list(p -> p.listRowClick(event));
        });
    }

    /** Clicks a row's hyperlink; unless a plug-in cancels, the row opens in its form for editing. */
    public void clickHyperlink(Object pk) {
        act(() -> {
            focus = shown(pk).getPkValue();
            HyperLinkClickArgs args = new HyperLinkClickArgs();
            list(p -> p.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                FormShowParameter edit = new FormShowParameter();
                edit.setFormId(getFormShowParameter().getFormId());
                edit.setStatus(OperationStatus.EDIT);
                showForm(edit, focus);
            }
        });
    }

    /** Picks rows in an F7 list: the parent's field gets them (one row for basedata) and the list closes. */
    public void pick(Object... pks) {
        act(() -> {
            List<Object> ids = new ArrayList<>();
            for (Object pk : pks) {
                ids.add(shown(pk).getPkValue());
            }
            boolean many = "mulbasedata".equals(parent.field(f7Field).getType());
            parent.setValue(f7Field, many ? ids : ids.get(0));
            close();
        });
    }

    /** A person's filter (e.g. a date range); the list reloads. */
    public void setFilter(List<QFilter> filters) {
        act(() -> {
            personFilters = new ArrayList<>(filters);
            refresh();
        });
    }

    // ---- what a run reads

    /** The shown rows, after the filters, the data provider and packageData. */
    public List<DynamicObject> rows() {
        return rows;
    }

    public List<ComboItem> filterComboItems(String field) {
        return filterItems.get(field.toLowerCase());
    }

    public List<ValueMapItem> columnComboItems(String field) {
        return columnItems.get(field.toLowerCase());
    }

    // ---- IListView

    @Override
    public ListShowParameter getFormShowParameter() {
        return (ListShowParameter) super.getFormShowParameter();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (Object pk : selected) {
            result.add(selectedRow(row(pk)));
        }
        return result;
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    public Object getFocusRowPkId() {
        return focus;
    }

    @Override
    protected ListSelectedRowCollection operationRows() {
        return getSelectedRows();
    }

    /** Deletes the selected rows from the store (then reloads); other operations succeed on the selection. */
    @Override
    protected OperationResult execute(FormOperate op) {
        Map<Object, String> billNos = new LinkedHashMap<>();
        List<Object> ids = new ArrayList<>();
        boolean success = !op.getListSelectedData().isEmpty() || !(op instanceof Delete);
        for (ListSelectedRow row : op.getListSelectedData()) {
            Object pk = row.getPrimaryKeyValue();
            billNos.put(pk, row.getNumber());
            if (!(op instanceof Delete)) {
                ids.add(pk);
            } else if (Store.get(entity(), pk) == null) {
                success = false;
            } else {
                // A delete here only takes the row out of Store, while the platform's delete
                // operation also runs its validations and writes the change to the database.
                Store.remove(entity(), pk);
                ids.add(pk);
            }
        }
        if (op instanceof Delete) {
            refresh();
        }
        return new OperationResult(success, billNos, ids);
    }
}
