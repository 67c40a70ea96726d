/*
 * Stores and queries the app's PDF records, folders, page images, tags and system parameters in a
 * single SQLite database through the xUtils DbManager. A lazily created singleton opens the
 * database once, and on a version bump it adds missing columns. It also seeds default tags a
 * single time, guarded by a SharedPreferences flag. Most queries are built as SQL strings whose
 * quoted values pass through escapeSql, and rows are mapped to PdfFile by cursorToPdf. Every
 * database failure is caught and printed, and the method then returns false, null, zero, an empty
 * string or a partial list instead of throwing.
 */
package com.example.pdfmaker.service;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.utils.StringUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.example.pdfmaker.vo.SystemParamModel;
import com.example.pdfmaker.vo.TagModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DBService {
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * DBService to other threads.
     */
    private static volatile DBService instance;
    /**
     * Assigned once in initDb; if the library fails to open the database it stays null.
     */
    private DbManager db;
    /**
     * Raising this above the version stored on the device makes the library run the upgrade
     * listener in initDb on the next open.
     */
    private int DbVersion = 13;
    private final boolean IS_DEBUG = false;

    // Doubles the quote character so the value can be placed inside a quoted SQL literal
    private static String escapeSql(String value, String quote) {
        // A null value stays null, and string concatenation or String.format then writes the four
        // letters null into the SQL. For example, O'Brien with a single quote becomes O''Brien.
        if (value == null) {
            return null;
        }
        return value.replace(quote, quote + quote);
    }

    /**
     * Adds one column to pdf_file. If the statement fails, for example because the column already
     * exists, the exception is printed and the upgrade goes on.
     */
    private void addColumn(DbManager db1, String columnName, String dataType) {
        String sql = String.format("alter table pdf_file add column %s %s", columnName, dataType);
        try {
            db1.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves six tags named from the string resources tag_0 to tag_5, then sets the defaultTag
     * preference to true so later calls skip the loop.
     */
    private void addDefaultTag(DbManager db1) {
        try {
            String isCreateDefaultTag = Utility.getSafeString(getSharedPreferences(PdfApplication.sharedInstance(), "defaultTag"));
            if (!"true".equals(isCreateDefaultTag)) {
                for (int i = 0; i < 6; i++) {
                    TagModel tagModel = new TagModel();
                    String tagName = StringUtils.getRsString(PdfApplication.getContext(), "tag_" + i);
                    tagModel.tagName = tagName;
                    db1.save(tagModel);
                }
                // The flag is written only after all six saves succeed. If a save throws, the flag
                // stays unset and the next call runs the loop again from tag_0.
                setSharedPreferences(PdfApplication.sharedInstance(), "defaultTag", "true");
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like addColumn but for image_file, with a trailing constraint such as DEFAULT(0) so existing
     * rows get a value. Any Exception is caught, not just DbException.
     */
    private void addImageFileColumn(DbManager db, String columnName, String dataType, String constraint) {
        String sql = String.format("alter table image_file add column %s %s %s", columnName, dataType, constraint);
        try {
            db.execNonQuery(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DBService() {
        this.initDb();
    }

    /**
     * Maps the current cursor row to a PdfFile. The cursor must come from a select * on pdf_file
     * so the unguarded columns are present.
     */
    private PdfFile cursorToPdf(Cursor cursor) {
        PdfFile pdfFile = new PdfFile();
        pdfFile.id = cursor.getString(cursor.getColumnIndex("id"));
        pdfFile.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
        pdfFile.filePath = cursor.getString(cursor.getColumnIndex("filePath"));
        pdfFile.lastModified = cursor.getLong(cursor.getColumnIndex("lastModified"));
        pdfFile.thumbPath = cursor.getString(cursor.getColumnIndex("thumbPath"));
        pdfFile.length = cursor.getLong(cursor.getColumnIndex("length"));
        pdfFile.pageNum = cursor.getInt(cursor.getColumnIndex("pageNum"));
        pdfFile.password = cursor.getString(cursor.getColumnIndex("password"));
        pdfFile.type = cursor.getString(cursor.getColumnIndex("type"));
        pdfFile.pid = cursor.getString(cursor.getColumnIndex("pid"));
        pdfFile.fileCount = cursor.getLong(cursor.getColumnIndex("fileCount"));
        pdfFile.report = cursor.getInt(cursor.getColumnIndex("report"));
        pdfFile.pdfConfig = cursor.getString(cursor.getColumnIndex("pdfConfig"));
        // These columns are read only if the result set has them (getColumnIndex gives -1
        // otherwise), so a missing column leaves the field at its default.
        int index = cursor.getColumnIndex("tagIds");
        if (index != -1) {
            pdfFile.tagIds = cursor.getString(index);
        }

        index = cursor.getColumnIndex("innerPwd");
        if (index != -1) {
            pdfFile.innerPwd = cursor.getString(index);
        }

        index = cursor.getColumnIndex("sort");
        if (index != -1) {
            pdfFile.sort = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("from_");
        if (index != -1) {
            pdfFile.from_ = cursor.getString(index);
        }

        index = cursor.getColumnIndex("subfrom");
        if (index != -1) {
            pdfFile.subfrom = cursor.getString(index);
        }

        return pdfFile;
    }

    /**
     * The first null check skips locking once the instance exists. The second check inside the
     * lock stops two threads that both saw null from each building a DBService.
     */
    public static DBService getInstance() {
        if (instance == null)
            synchronized (DBService.class) {
                if (instance == null) {
                    instance = new DBService();
                }
            }
        return instance;
    }

    /**
     * Opens pdf.db at DbVersion with two listeners, then seeds default tags. It runs once, from
     * the private constructor.
     */
    private void initDb() {
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("pdf.db")
                .setDbVersion(DbVersion)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db1) {
                        // Write-ahead logging lets readers run while a write is in progress on the
                        // same database.
                        db1.getDatabase().enableWriteAheadLogging();
                    }
                })
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db1, int oldVersion, int newVersion) {
                        try {
                            // The whole upgrade runs inside one try, so an exception here or in
                            // addDefaultTag skips the remaining steps. The addColumn helpers catch
                            // their own errors and do not stop it.
                            SystemParamModel paramModel = new SystemParamModel();
                            paramModel.param_name = "test";
                            db1.saveOrUpdate(paramModel);
                            //初始化默认标签
                            addDefaultTag(db1);
                            // Every column is added on each upgrade, whatever the old version was.
                            // Columns that already exist fail inside addColumn and are skipped, so
                            // an upgrade from any old version ends with the full set.
                            addColumn(db1, "createTime", "integer");
                            addColumn(db1, "fileNamePinyin", "text");
                            addColumn(db1, "type", "text");
                            addColumn(db1, "pid", "text");
                            addColumn(db1, "fileCount", "integer");
                            addColumn(db1, "report", "integer");
                            addColumn(db1, "pdfConfig", "text");
                            addColumn(db1, "tagIds", "text");
                            addColumn(db1, "innerPwd", "text");
                            addColumn(db1, "sort", "integer");
                            addColumn(db1, "from_", "text");
                            addColumn(db1, "subfrom", "text");

                            // DEFAULT(0) gives rows that already exist 0 for sort, isDoodle and
                            // size instead of null.
                            addImageFileColumn(db1, "sort", "integer", "DEFAULT(0)");
                            addImageFileColumn(db1, "isDoodle", "integer", "DEFAULT(0)");
                            addImageFileColumn(db1, "size", "integer", "DEFAULT(0)");

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                });
        try {
            // x.getDb returns the manager for this config; on DbException db is left null.
            db = x.getDb(daoConfig);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Called on every open, not just on upgrade; the preference flag keeps the tags from being
        // created twice.
        addDefaultTag(db);
    }

    /**
     * Exact-match check on the comma-separated tagIds. For tagIds 13,5 and tagId 3, the split
     * gives 13 and 5, so the result is false even though LIKE '%3%' matched. A null tagIds becomes
     * an empty string and gives a single empty id.
     */
    private boolean pdfHasContainTag(PdfFile file, String tagId) {
        String tagIds = Utility.getSafeString(file.tagIds);
        String[] ids = tagIds.split(",");
        for (String id : ids) {
            if (id.equals(tagId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * tagId is an int written with %d, so no quoting is needed.
     */
    public void deleteTag(int tagId) {
        String sql = String.format("delete from td_tag where tagId=%d", tagId);
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the pdf_file row; any image_file rows for it are left to the caller.
     */
    public void deletePdfFile(String id) {
        String sql = "delete from pdf_file where id='" + escapeSql(id, "'") + "'";
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorted by createTime descending, newest tag first. Returns null if the query throws.
     */
    public List<TagModel> getAllTags() {
        List tagLists = null;
        try {
            tagLists = db.selector(TagModel.class).orderBy("createTime", true).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return tagLists;
    }

    /**
     * Returns true only if the insert did not throw DbException.
     */
    public boolean save(Object object) {
        boolean result = false;
        try {
            db.save(object);
            result = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes every row of clazz whose column equals value, through a WhereBuilder instead of
     * string SQL.
     */
    public boolean deleteByRef(Class<?> clazz, String column, Object value) {
        boolean bool = false;
        try {
            WhereBuilder wb = WhereBuilder.b(column, "=", value);
            db.delete(clazz, wb);
            bool = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return bool;
    }

    public boolean delete(Class<?> clazz) {
        boolean bool = false;
        try {
            db.delete(clazz);
            bool = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return bool;
    }

    public boolean deleteById(Class<?> clazz, String id) {
        boolean bool = false;
        try {
            db.deleteById(clazz, id);
            bool = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return bool;
    }

    /**
     * Writes the string false into innerPwd on every pdf_file row, folders included.
     */
    public void clearInnerPwd() {
        try {
            String sql = "update pdf_file set innerPwd='false' ";
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes rows with this exact fileName whose thumbPath is the marker add or null. Returns
     * false only when the statement throws.
     */
    public boolean deleteEmptyPdf(String imgName) {
        String sql = String.format("delete from pdf_file where fileName='%s' and (thumbPath='add' or thumbPath is null)", escapeSql(imgName, "'"));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void deleteImageFile(int id) {
        String sql = "delete from image_file where id=" + id;
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if no row has this id or the lookup throws, so the caller must check before
     * casting.
     */
    public Object getEntityById(Class<?> clazz, int id) {
        Object obj = null;
        try {
            obj = db.findById(clazz, id);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public Object getFirstEntity(Class<?> clazz) {
        Object obj = null;
        try {
            obj = db.findFirst(clazz);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Image rows whose pdfId equals pdfId, ordered by sort ascending (desc is false).
     */
    public List<ImageFile> getImageFileLists(String pdfId) {
        List<ImageFile> lists = (List<ImageFile>) getInstance().getListByRef(ImageFile.class, "pdfId", pdfId, "sort", false);
        return lists;
    }

    public List<?> getList(Class<?> clazz, String orderClause, boolean desc) {
        List<?> list = null;
        try {
            list = db.selector(clazz).orderBy(orderClause, desc).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Equality filter on one column plus a single orderBy. Returns null on failure, not an empty
     * list.
     */
    public List<?> getListByRef(Class<?> clazz, String columnName, Object value, String orderClause, boolean desc) {
        List<?> list = null;
        try {
            WhereBuilder wb = WhereBuilder.b(columnName, "=", value);
            list = db.selector(clazz).where(wb).orderBy(orderClause, desc).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The filter is equality on fileName, so the result is either fileName itself (from the oldest
     * matching row by lastModified) or an empty string when no row matches. isDir picks folders or
     * non-folders.
     */
    public String getMaxNum(String fileName, boolean isDir) {
        String sql = "select fileName from pdf_file where 1=1 and fileName = '" + escapeSql(fileName, "'") + "' ";
        if (isDir) {
            sql += " and type = 'folder'";
        } else {
            sql += " and (type is null or type <> 'folder')";
        }
        sql += " order by lastModified asc ";
        String writeupName = "";
        try {
            Cursor cursor = db.execQuery(sql);
            if (cursor.moveToNext()) {
                writeupName = cursor.getString(0);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return writeupName;
    }

    /**
     * Returns the smallest sort in pdf_file, 0 when the table is empty or min is null. Pinned rows
     * use negative sort, so a value like -3 means the lowest pinned position.
     */
    public int getPdfFileMaxSort() {
        int result = 0;
        try {
            String sql = "select min(sort) from pdf_file";
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Counts every row whose pid is folderId, both files and subfolders.
     */
    public int getPdfFolderCount(String folderId) {
        int result = 0;
        String sql = String.format("select count(*) from pdf_file where pid='%s'", escapeSql(folderId, "'"));
        try {
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Mode 0 is private mode on the pdf preferences file, the same file setSharedPreferences
     * writes. Returns null if the key was never set.
     */
    public String getSharedPreferences(Application application, String key) {
        SharedPreferences settings = application.getSharedPreferences("pdf", 0);
        return settings.getString(key, null);
    }

    /**
     * Reads column index 1 of the first matching row, so it depends on the column order of
     * td_system_param. The key is wrapped in double quotes, so escapeSql doubles double quotes
     * here.
     */
    public String getSystemParamByKey(String key) {
        String result = "";
        String sql = "select * from td_system_param where param_name = " + "\"" + escapeSql(key, "\"") + "\"";
        try {
            Cursor cursor = db.execQuery(sql);
            if (cursor.moveToNext()) {
                result = cursor.getString(1);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same filter as getMaxNum but as a count. It is true when at least one folder (bDir) or
     * non-folder row has exactly this fileName.
     */
    public boolean queryExistFileName(String pdfName, boolean bDir) {
        int nRet = 0;
        boolean bExist = false;
        String sql = "select count(*) from pdf_file where 1=1 and fileName = '" + escapeSql(pdfName, "'") + "' ";
        if (bDir)
            sql += " and type = 'folder'";
        else
            sql += " and (type is null or type <> 'folder')";
        try {
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                nRet = cursor.getInt(0);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (nRet > 0) {
            bExist = true;
        }
        return bExist;
    }

    /**
     * If several rows share the id, the loop keeps the last one; with none it returns null.
     */
    public PdfFile queryPdfById(String id) {
        PdfFile pdfFile = null;
        String sql = String.format("select * from pdf_file where id=\"%s\" ", escapeSql(id, "\""));
        try {
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                pdfFile = cursorToPdf(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pdfFile;
    }

    /**
     * Counts non-folder rows in all folders. The keyword is a substring match on fileName, and tag
     * 0 means no tag filter while -1 means untagged rows.
     */
    public int queryPdfCount(String keyword, String tagId) {
        if ("0".equals(tagId)) {
            tagId = "";
        }
        String sql = "";
        if (!(keyword == null || keyword.length() <= 0)) {
            sql = "select count(*) from pdf_file where 1=1 and fileName like '%" + escapeSql(keyword, "'") + "%' ";
        } else {
            sql = "select count(*) from pdf_file where 1=1 ";
        }
        sql += " and (type is null or type <> 'folder') ";

        // Only LIKE is applied here, with no exact split check as in the search methods, so tagIds
        // 13 is counted for tagId 3.
        if (!Utility.isNullOrEmpty(tagId)) {
            if ("-1".equals(tagId)) {
                sql += " and (tagIds is null or tagIds='') ";
            } else {
                sql += " and tagIds like '%" + escapeSql(tagId, "'") + "%' ";
            }
        }

        int nPdfCount = 0;
        try {
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                nPdfCount = cursor.getInt(0);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return nPdfCount;
    }

    /**
     * Returns the first row with report 0, or null if every row has report 1 (see
     * updatePdfReportStatus).
     */
    public PdfFile queryPdfReport() {
        PdfFile pdfFile = null;
        try {
            String sql = "select * from pdf_file where report = 0 limit 0,1";
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                pdfFile = cursorToPdf(cursor);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return pdfFile;
    }

    /**
     * The tagId <> condition excludes the tag being edited, so renaming tag 4 to its own name is
     * not a clash. Passing -1 for a new tag checks against all tags, assuming no tag has id -1.
     */
    public boolean queryTagNameExist(int tagId, String tagName) {
        int tagCount = 0;
        boolean bExist = false;
        String sql = String.format("select count(*) from td_tag where tagName='%s' and tagId <> %d", escapeSql(tagName, "'"), tagId);
        try {
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                tagCount = cursor.getInt(0);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (tagCount > 0) {
            bExist = true;
        }
        return bExist;
    }

    public boolean saveOrUpdate(Object object) {
        boolean result = false;
        try {
            db.saveOrUpdate(object);
            result = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With tagId -1, tagId is left unset so saveOrUpdate inserts a new tag; any other value
     * updates that tag. createTime is reset on both paths, which moves an edited tag to the front
     * of getAllTags.
     */
    public TagModel saveOrUpdateTagModel(int tagId, String tagName) {
        TagModel tagModel = new TagModel();
        if (tagId != -1) {
            tagModel.tagId = tagId;
        }
        tagModel.tagName = tagName;
        tagModel.createTime = new Date().getTime();
        try {
            db.saveOrUpdate(tagModel);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return tagModel;
    }

    /**
     * Uses the newest-first order over all folders, with no tag filter.
     */
    public List<PdfFile> searchHomePdfFile(String keyword, boolean containsDir) {
        return searchHomePdfFile(keyword, containsDir, "lastModified desc", "", "");
    }

    /**
     * Builds one list: pinned rows (sort < 0) first, then folders when containsDir, then the other
     * files in the given order. With an empty folderId, pid is not filtered, so files from every
     * folder are included. Any Exception returns the items gathered so far.
     */
    public List<PdfFile> searchHomePdfFile(String keyword, boolean containsDir, String orderby, String folderId, String tagId) {
        if ("0".equals(tagId)) {
            tagId = "";
        }
        List<PdfFile> lists = new ArrayList<>();
        try {
            String sql = "";
            //搜索需要排除掉置顶的文件
            if (keyword != null && keyword.length() > 0)
                sql = "select * from pdf_file where IFNULL(sort,0)>= 0 and fileName like '%" + escapeSql(keyword, "'") + "%' ";
            else
                sql = "select * from pdf_file where IFNULL(sort,0)>= 0 ";
            // Folders are left out here and, when containsDir is set, added from searchPdfFolder.
            sql += " and (type is null or type <> 'folder')";
            // An empty folderId leaves pid unfiltered, unlike searchPdfFile, which limits the
            // result to root rows.
            if (!Utility.isNullOrEmpty(folderId)) {
                sql += " and pid='" + escapeSql(folderId, "'") + "' ";
            }
            // Set only for a real tag id: LIKE narrows the rows in SQL and pdfHasContainTag then
            // drops substring false hits. For -1 the SQL test is already exact.
            boolean needSortByTag = false;
            if (!Utility.isNullOrEmpty(tagId)) {
                needSortByTag = true;
                if (!"-1".equals(tagId)) {
                    sql += " and tagIds like '%" + escapeSql(tagId, "'") + "%' ";
                    needSortByTag = true;
                } else {
                    sql += " and (tagIds is null or tagIds='') ";
                    needSortByTag = false;
                }
            }
            // orderby is added to the SQL as given, so it must be a valid ORDER BY clause such as
            // lastModified desc.
            sql += " order by " + orderby;
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                PdfFile pdfFile = cursorToPdf(cursor);
                if (needSortByTag) {
                    if (pdfHasContainTag(pdfFile, tagId)) {
                        lists.add(pdfFile);
                    }
                } else {
                    lists.add(pdfFile);
                }
            }

            cursor.close();
            // Both addAll(0, …) calls insert at the front, so the final order is pinned rows,
            // folders, files. For example, files [a, b], folders [F] and pinned [P] give [P, F, a,
            // b].
            if (containsDir) {
                List<PdfFile> pdfDirList = searchPdfFolder(keyword, folderId);
                lists.addAll(0, pdfDirList);
            }
            // tagId here is already normalised, with 0 turned into empty.
            List<PdfFile> topList = searchTopPdfFile(keyword, folderId, tagId, containsDir);
            lists.addAll(0, topList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * Defaults to including folders, root level, newest first, and no tag filter.
     */
    public List<PdfFile> searchPdfFile(String keyword) {
        return searchPdfFile(keyword, true, "lastModified desc", "", "");
    }

    public List<PdfFile> searchPdfFile(String keyword, boolean containsDir) {
        return searchPdfFile(keyword, containsDir, "lastModified desc", "", "");
    }

    /**
     * Same as searchHomePdfFile but limited to the given folder, or to root rows (pid null or
     * empty) when folderId is empty. Only DbException is caught, so other exceptions reach the
     * caller.
     */
    public List<PdfFile> searchPdfFile(String keyword, boolean containsDir, String orderby, String folderId, String tagId) {
        if ("0".equals(tagId)) {
            tagId = "";
        }
        List<PdfFile> lists = new ArrayList<>();
        try {
            String sql = "";
            if (keyword != null && keyword.length() > 0)
                sql = "select * from pdf_file where IFNULL(sort,0)>= 0 and fileName like '%" + escapeSql(keyword, "'") + "%' ";
            else
                sql = "select * from pdf_file where IFNULL(sort,0)>= 0 ";
            sql += " and (type is null or type <> 'folder')";
            // A row with pid null or an empty string counts as being at the root.
            if (!Utility.isNullOrEmpty(folderId)) {
                sql += " and pid='" + escapeSql(folderId, "'") + "' ";
            } else {
                sql += " and (pid is null or pid='') ";
            }

            boolean needSortByTag = false;
            if (!Utility.isNullOrEmpty(tagId)) {
                needSortByTag = true;
                if (!"-1".equals(tagId)) {
                    sql += " and tagIds like '%" + escapeSql(tagId, "'") + "%' ";
                    needSortByTag = true;
                } else {
                    sql += " and (tagIds is null or tagIds='') ";
                    needSortByTag = false;
                }
            }

            sql += " order by " + orderby;
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                PdfFile pdfFile = cursorToPdf(cursor);
                if (needSortByTag) {
                    if (pdfHasContainTag(pdfFile, tagId)) {
                        lists.add(pdfFile);
                    }
                } else {
                    lists.add(pdfFile);
                }
            }

            cursor.close();
            if (containsDir) {
                List<PdfFile> pdfDirList = searchPdfFolder(keyword, folderId);
                lists.addAll(0, pdfDirList);
            }

            //查询置顶的列表文件
            List<PdfFile> topList = searchTopPdfFile(keyword, folderId, tagId, containsDir);
            lists.addAll(0, topList);

        } catch (DbException e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * Non-pinned folders directly inside folderId, or at the root when it is empty, newest first.
     * A keyword filters by name substring.
     */
    public List<PdfFile> searchPdfFolder(String keyword, String folderId) {
        List<PdfFile> lists = new ArrayList<>();
        try {
            String sql = "";
            if (keyword != null && keyword.length() > 0)
                sql = "select * from pdf_file where IFNULL(sort,0)>= 0" +
                        " and fileName like '%" + escapeSql(keyword, "'") + "%' ";
            else
                sql = "select * from pdf_file where IFNULL(sort,0)>= 0";
            sql += " and type = 'folder'";
            if (!Utility.isNullOrEmpty(folderId)) {
                sql += " and pid='" + escapeSql(folderId, "'") + "' ";
            } else {
                sql += " and (pid is null or pid='') ";
            }
            sql += " order by lastModified desc ";
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                PdfFile pdfFile = cursorToPdf(cursor);
                lists.add(pdfFile);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * Rows with negative sort in ascending order, so sort -5 comes before -1. When showDir is set,
     * pinned folders are included, which is why the callers' main queries exclude them. A real tag
     * id uses the same LIKE filter plus exact split check.
     */
    public List<PdfFile> searchTopPdfFile(String keyword, String folderId, String tagId, boolean showDir) {
        if ("0".equals(tagId)) {
            tagId = "";
        }
        List<PdfFile> lists = new ArrayList<>();
        // The keyword is inserted even when empty. An empty string gives '%%', which matches every
        // non-null fileName, and a null keyword is treated the same as an empty one.
        String sql = "select * from pdf_file where sort < 0 and fileName like '%" + escapeSql(Utility.getSafeString(keyword), "'") + "%' ";

        // As in searchPdfFile, an empty folderId limits the result to root rows.
        if (!Utility.isNullOrEmpty(folderId)) {
            sql += " and pid='" + escapeSql(folderId, "'") + "' ";
        } else {
            sql += " and (pid is null or pid='') ";
        }

        boolean needSortByTag = false;
        if (!Utility.isNullOrEmpty(tagId)) {
            if ("-1".equals(tagId)) {
                //无标签文件
                sql += " and (tagIds is null or tagIds='') ";
            } else {
                //根据标签搜索
                sql += " and tagIds like '%" + escapeSql(tagId, "'") + "%' ";
                needSortByTag = true;
            }
        }
        if (!showDir) {
            sql += " and (type is null or type <> 'folder')";
        }

        sql += "order by sort asc";

        try {
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                PdfFile pdfFile = cursorToPdf(cursor);
                if (needSortByTag) {
                    if (pdfHasContainTag(pdfFile, tagId)) {
                        lists.add(pdfFile);
                    }
                } else {
                    lists.add(pdfFile);
                }
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * commit writes synchronously and blocks until the value is stored.
     */
    public void setSharedPreferences(Application application, String key, String value) {
        SharedPreferences settings = application.getSharedPreferences("pdf", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /*
    *
    * 统计标签数量
    * */

    public List<PdfFile> staticPdfTags() {
        // Counts non-folder rows grouped by the exact tagIds string, so 1,2 and 2,1 form separate
        // groups and null is its own group. Each PdfFile carries only tagCounts and tagIds.
        List<PdfFile> list = new ArrayList<>();
        String sql = String.format(
                "select count(*)count,tagIds from  pdf_file where (type is null or type <> '%s') "
                        + " group by tagIds", "folder");
        try {
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                PdfFile pdfFile = new PdfFile();
                pdfFile.tagCounts = cursor.getInt(cursor.getColumnIndex("count"));
                pdfFile.tagIds = cursor.getString(cursor.getColumnIndex("tagIds"));
                list.add(pdfFile);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * value and id are escaped; field is placed in the SQL as is, so it must be a pdf_file column
     * name.
     */
    public void updateField(String field, String value, String id) {
        String sql = String.format("update pdf_file set %s='%s' where id='%s'", field, escapeSql(value, "'"), escapeSql(id, "'"));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the in-memory object first, so it keeps the new name even if the database update
     * fails.
     */
    public void renameFile(PdfFile pdfFile, String fileName) {
        pdfFile.fileName = fileName;
        updateField("fileName", fileName, pdfFile.id);
    }

    public void updatePdfConfig(String value, String id) {
        String sql = String.format("update pdf_file set pdfConfig='%s' where id='%s'", escapeSql(value, "'"), escapeSql(id, "'"));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * value is a long written with %d, so it is not quoted. field must be an integer column of
     * pdf_file such as sort or report.
     */
    public void updatePdfIntgerField(String field, long value, String id) {
        String sql = String.format("update pdf_file set %s=%d where id='%s'", field, value, escapeSql(id, "'"));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the row so queryPdfReport no longer returns it.
     */
    public void updatePdfReportStatus(String id) {
        try {
            String sql = String.format("update pdf_file set report=1 where id='%s'", escapeSql(id, "'"));
            db.execNonQuery(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updatePdfThumbPath(String id, String thumbPath) {
        String sql = String.format("update pdf_file set thumbPath='%s' where id='%s'", escapeSql(thumbPath, "'"), escapeSql(id, "'"));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void updatePwd(String password, String id) {
        String sql = String.format("update pdf_file set password='%s' where id='%s'", escapeSql(password, "'"), escapeSql(id, "'"));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * tagIds is stored as given, normally a comma-separated list that pdfHasContainTag splits.
     */
    public void updateTagIds(String tagIds, String id) {
        String sql = String.format("update pdf_file set tagIds='%s' where id='%s'", escapeSql(tagIds, "'"), escapeSql(id, "'"));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
