/*
 * Keeps the app's persisted settings in one private SharedPreferences file, using raw string keys
 * for the saved login and typed property objects for everything else. Each property knows its key,
 * reads straight from the file and writes through Edit. Edit either applies a one-off editor at
 * once or joins the editor opened by BatchEdit, so several writes inside one BatchEdit land in a
 * single apply. Remembered logins are loaded into a LoginMemory, changed, and written back as a
 * string set of encoded entries on every call. List-valued properties store either one serialized
 * holder per item or a single JSON string.
 */
package com.seltevo.tukuoroclient.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.reflect.TypeToken;
import com.seltevo.common.TukuLogger;
import com.seltevo.tukuoroclient.Recipe;
import com.seltevo.tukuoroclient.utils.SerializationUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Registry {

    /**
     * This is the name of the preferences file that getSharedPref opens in private mode, and every
     * read and write in this class goes through it.
     */
    private final static String RegFileKey = "com.seltevo.tukuoroclient";

    private final TukuLogger mLogger = new TukuLogger(this);

    /**
     * The property fields are built before this assignment runs. That works because their
     * constructors only keep the key name and open preferences lazily on each read or write, so
     * context is set by the time any property is used.
     */
    public Registry(Context context) {
        this.context = context;
    }

    // authentication
    private static final String reg_key_username = "reg_key_username";
    private static final String reg_key_password = "reg_key_password";
    private static final String RememberedLogins = "remembered_logins";
    /**
     * Each property's constructor argument is its preference key. Renaming one means values
     * already stored under the old key are no longer read.
     */
    public StringProperty RamUsername = new StringProperty("ram_username");
    public StringProperty RamPassword = new StringProperty("ram_password");
    public BooleanProperty RamIsLoggedIn = new BooleanProperty("ram_isLoggedIn");
    public StringProperty CurrentLayoutId = new StringProperty("current_layout_id");
    public StringProperty CurrentUpdateLayoutId = new StringProperty("current_update_layout_id");
    public StringProperty CurrentQueryId = new StringProperty("current_query_id");

    public StringProperty conradConnectAccessToken = new StringProperty("cc_access_token");
    public StringProperty conradConnectRefreshToken = new StringProperty("cc_refresh_token");
    public StringProperty conradConnectAuthRequestState = new StringProperty("cc_authreq_state");

    /**
     * The anonymous TypeToken subclass captures ArrayList<Recipe> together with its element type,
     * which erasure would otherwise lose, so the JSON reader can rebuild Recipe objects.
     */
    public ObjectListJsonProperty<Recipe> conradConnectRecipes = new ObjectListJsonProperty<>("cc_recipes", new TypeToken<ArrayList<Recipe>>() {
    }.getType());

    /**
     * This field is private and reached only through getOrCreateInstallationId, so the id is
     * generated once and then reused.
     */
    private StringProperty mInstallationId = new StringProperty("installation_id");

    Context context;
    /**
     * This editor is non-null only while BatchEdit runs its Runnable; Edit checks it to decide
     * between joining the batch and writing on its own.
     */
    SharedPreferences.Editor batchEditor;

    private SharedPreferences getSharedPref() {
        return context.getSharedPreferences(RegFileKey, Context.MODE_PRIVATE);
    }

    /**
     * value must not be null, since toString is called on it. apply saves in the background, but
     * later reads through getSharedPref already see the new value.
     */
    private void writeString(String key, CharSequence value) {
        getSharedPref().edit().putString(key, value.toString()).apply();
    }

    private String readString(String key) {
        return getSharedPref().getString(key, "");
    }

    private LoginMemory readLoginMemory() {
        // Each call rebuilds the memory from the stored set, so no login state is cached between
        // calls.
        return new LoginMemory(getSharedPref().getStringSet(RememberedLogins, new HashSet<String>()));
    }

    private void writeLoginMemory(LoginMemory mem) {
        Set<String> whatToSave = mem.getWhatToSave();
        getSharedPref().edit().putStringSet(RememberedLogins, whatToSave).apply();
    }

    public void saveUsername(CharSequence userName) {
        writeString(reg_key_username, userName);
    }

    public String getUsername() {
        return readString(reg_key_username);
    }

    public void savePassword(CharSequence password) {
        writeString(reg_key_password, password);
    }

    public String getPassword() {
        return readString(reg_key_password);
    }

    /**
     * This is a read-change-write cycle: the entry moves to the most recent position and the whole
     * set is rewritten, capped at LoginMemory.maxLogins entries.
     */
    public void rememberLogin(CharSequence username, CharSequence password) {
        LoginMemory mem = readLoginMemory();
        mem.remember(username, password);
        writeLoginMemory(mem);
    }

    /**
     * Only the stored password is cleared; the username still appears in getRememberedLogins.
     */
    public void forgetLogin(CharSequence username) {
        LoginMemory mem = readLoginMemory();
        mem.forget(username);
        writeLoginMemory(mem);
    }

    public String[] getRememberedLogins() {
        LoginMemory mem = readLoginMemory();
        return mem.getAllLogins();
    }

    public String getPasswordOfRememberedLogin(CharSequence username) {
        LoginMemory mem = readLoginMemory();
        return mem.getPass(username);
    }

    /**
     * read returns "" when the key is absent, which triggers a new random UUID that is written
     * back. Later calls return that same id.
     */
    public String getOrCreateInstallationId() {
        String id = mInstallationId.read();
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            mInstallationId.write(id);
        }
        return id;
    }

    /**
     * Opens one shared editor and runs edit, so every property write inside it goes to that
     * editor. The editor is applied in finally, so the collected writes are saved and the field is
     * cleared even if edit throws.
     */
    public void BatchEdit(Runnable edit) {
        try {
            batchEditor = getSharedPref().edit();
            edit.run();
        } finally {
            batchEditor.apply();
            batchEditor = null;
        }

    }

    private void Edit(EditAction action) {
        if (batchEditor != null) {
            action.Edit(batchEditor);
        } else {
            SharedPreferences.Editor editor = getSharedPref().edit();
            action.Edit(editor);
            editor.apply();
        }
    }


    /**
     * Holds the remembered logins in memory, most recent first: index 0 is the latest login. Once
     * getWhatToSave runs, each entry's Order equals its index.
     */
    private static class LoginMemory {
        ArrayList<Login> list = new ArrayList<>();
        final int maxLogins = 20;

        /**
         * Entries that fail to parse are dropped. The rest are sorted by their stored Order to
         * restore recency, since a string set keeps no order of its own.
         */
        private LoginMemory(Set<String> current) {
            for (String entry : current) {
                Login parsed = Login.Create(entry);
                if (parsed != null) {
                    list.add(parsed);
                }
            }
            Collections.sort(list, new Comparator<Login>() {
                @Override
                public int compare(Login lhs, Login rhs) {
                    return lhs.Order - rhs.Order;
                }
            });
        }

        private int getIndexOfUsername(CharSequence username) {
            String usernameStr = username.toString();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).Username.equals(usernameStr)) return i;
            }
            return -1;
        }

        /**
         * An existing entry is taken out and reinserted at index 0 with its new password, so a
         * username never appears twice. A new entry starts with Order 0, which getWhatToSave later
         * renumbers.
         */
        public void remember(CharSequence username, CharSequence password) {
            Login login;
            int index = getIndexOfUsername(username);
            if (index != -1) {
                login = list.get(index);
                list.remove(index);
            } else {
                login = new Login(0, username.toString(), "");
            }
            login.Password = password == null ? null : password.toString();
            list.add(0, login);
        }

        public void forget(CharSequence username) {
            int index = getIndexOfUsername(username);
            if (index != -1) {
                list.get(index).Password = "";
                return;
            }
        }

        public String getPass(CharSequence username) {
            int index = getIndexOfUsername(username);
            if (index != -1) {
                return list.get(index).Password;
            } else {
                return "";
            }
        }

        /**
         * Order is first renumbered to the current list positions, so the saved order matches the
         * list, and only the first maxLogins entries are saved. For example, with 21 logins the
         * oldest, at index 20, is not written and is gone after the next read.
         */
        public Set<String> getWhatToSave() {
            HashSet<String> hash = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                list.get(i).Order = i;
            }
            for (int i = 0; i < list.size() && i < maxLogins; i++) {
                hash.add(list.get(i).getStringRepresentation());
            }
            return hash;
        }

        public String[] getAllLogins() {
            String[] arr = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                arr[i] = list.get(i).Username;
            }
            return arr;
        }

        private static class Login {
            public int Order;
            public String Username;
            public String Password;

            public Login(int order, String username, String password) {
                Order = order;
                Username = username;
                Password = password;
            }

            /**
             * An entry is three bar-separated fields: order, username and an optional password.
             * Encoded fields contain only backslashes, the letter u and digits, so a bar can never
             * occur inside one and the split is unambiguous.
             */
            private final static Pattern reader = Pattern.compile("^(.+?)\\|(.*?)\\|(.+)?$");
            private final static Pattern split = Pattern.compile("\\\\u(\\d+)");

            /**
             * A mismatched entry or any exception while parsing, such as an order number too large
             * for int, yields null, so the caller skips that entry.
             */
            public static Login Create(CharSequence chs) {
                Matcher matcher = reader.matcher(chs);
                Login login = null;
                try {
                    if (!matcher.find()) return null;
                    int order = Integer.parseInt(decode(matcher.group(1)));
                    String username = decode(matcher.group(2));
                    // An empty password encodes to nothing after the second bar, so group 3 is
                    // absent and decode gives null for it.
                    String password = decode(matcher.group(3));
                    login = new Login(order, username, password);
                } catch (Throwable throwable) {
                }
                return login;
            }

            static final String escapeStr = "|";

            /**
             * For example, order 3, user "ab" and password "x" produce the codes 51, then 97 and
             * 98, then 120, each code prefixed by a backslash and u, with the fields joined by
             * bars.
             */
            public String getStringRepresentation() {
                return encode(Integer.toString(Order)) + escapeStr + encode(Username) + escapeStr + encode(Password);
            }

            /**
             * Each char becomes a backslash, u and its decimal code with no padding. decode relies
             * on the next backslash, a non-digit, to end each number.
             */
            private static String encode(CharSequence chs) {
                if (chs == null) return null;
                char[] chars = chs.toString().toCharArray();
                StringBuilder b = new StringBuilder();
                for (char ch : chars) {
                    b.append("\\u").append((int) ch);
                }
                return b.toString();
            }

            /**
             * Every run of backslash, u and digits is turned back into one char, and any text
             * between runs is ignored, so an empty field decodes to "".
             */
            private static String decode(CharSequence chs) {
                if (chs == null) return null;
                Matcher matcher = split.matcher(chs);
                StringBuilder b = new StringBuilder();
                while (matcher.find()) {
                    int character = Integer.parseInt(matcher.group(1));
                    b.append((char) character);
                }
                return b.toString();
            }
        }
    }

    private interface EditAction {
        void Edit(SharedPreferences.Editor editor);
    }

    private abstract class RegistryProperty<T> {
        private String Name;

        protected RegistryProperty(String name) {
            Name = name;
        }

        protected String getName() {
            return Name;
        }

        public abstract T read();

        protected abstract void writeInternal(SharedPreferences.Editor editor, T value);

        /**
         * A failure is logged with the key name and rethrown, so callers still see the exception.
         */
        public void write(final T value) {
            try {
                Edit(new EditAction() {
                    @Override
                    public void Edit(SharedPreferences.Editor editor) {
                        writeInternal(editor, value);
                    }
                });
            } catch (Throwable t) {
                mLogger.error(t, "Failed to write property " + Name);
                throw t;
            }
        }
    }

    public class BooleanProperty extends RegistryProperty<Boolean> {

        protected BooleanProperty(String name) {
            super(name);
        }

        @Override
        public Boolean read() {
            return getSharedPref().getBoolean(getName(), false);
        }

        @Override
        protected void writeInternal(SharedPreferences.Editor editor, Boolean value) {
            editor.putBoolean(getName(), value);
        }
    }

    public class StringProperty extends RegistryProperty<String> {

        protected StringProperty(String name) {
            super(name);
        }

        @Override
        public String read() {
            return getSharedPref().getString(getName(), "");
        }

        @Override
        protected void writeInternal(SharedPreferences.Editor editor, String value) {
            editor.putString(getName(), value);
        }

        /**
         * This overload handles other CharSequence types. A String argument, or a plain null,
         * picks the generic write instead, because String is the more specific parameter type.
         */
        public void write(CharSequence value) {
            write(value.toString());
        }
    }

    /**
     * String sets carry no order, so each item is wrapped with its position before serializing,
     * and read sorts by that position to rebuild the list. Because the position is part of each
     * stored string, equal items do not collapse into one set entry.
     */
    public class ObjectListProperty<T extends Serializable> extends RegistryProperty<List<T>> {
        SerializationUtils serializationUtils = new SerializationUtils();

        protected ObjectListProperty(String name) {
            super(name);
        }

        @Override
        public List<T> read() {
            Set<String> strSet = getSharedPref().getStringSet(getName(), new HashSet<String>());

            ArrayList<ListObjectHolder<T>> holderArray = new ArrayList<>();
            for (String s : strSet) {
                // This is an unchecked cast: each stored string must hold a ListObjectHolder
                // serialized by writeInternal.
                holderArray.add((ListObjectHolder<T>) serializationUtils.Deserialize(s));
            }
            Collections.sort(holderArray, new Comparator<ListObjectHolder<T>>() {
                @Override
                public int compare(ListObjectHolder<T> lhs, ListObjectHolder<T> rhs) {
                    return lhs.index - rhs.index;
                }
            });
            ArrayList<T> objArray = new ArrayList<>(holderArray.size());
            for (ListObjectHolder<T> holder : holderArray) {
                objArray.add(holder.object);
            }
            return objArray;
        }

        @Override
        protected void writeInternal(SharedPreferences.Editor editor, List<T> value) {
            Set<String> strSet = new HashSet<String>(value.size());
            for (int i = 0; i < value.size(); i++) {
                ListObjectHolder<T> holder = new ListObjectHolder<T>(i, value.get(i));
                strSet.add(serializationUtils.SerializeToString(holder));
            }
            editor.putStringSet(getName(), strSet);
        }
    }

    /**
     * Unlike the list variant, items are stored unwrapped, so order is lost and items that
     * serialize to the same string share one entry.
     */
    public class ObjectSetProperty<T extends Serializable> extends RegistryProperty<Set<T>> {
        SerializationUtils serializationUtils = new SerializationUtils();

        protected ObjectSetProperty(String name) {
            super(name);
        }

        @Override
        public Set<T> read() {
            Set<String> strSet = getSharedPref().getStringSet(getName(), new HashSet<String>());

            HashSet<T> objSet = new HashSet<>();
            for (String s : strSet) {
                objSet.add((T) serializationUtils.Deserialize(s));
            }
            return objSet;
        }

        @Override
        protected void writeInternal(SharedPreferences.Editor editor, Set<T> value) {
            Set<String> strSet = new HashSet<String>(value.size());
            for (T s : value) {
                strSet.add(serializationUtils.SerializeToString(s));
            }
            editor.putStringSet(getName(), strSet);
        }

        /**
         * The data goes through a HashSet, so items equal by equals are reduced to one before
         * writing.
         */
        public void write(List<T> data) {
            write(new HashSet<T>(data));
        }
    }

    /**
     * The whole list is stored as one JSON string under the key, so order and duplicates survive
     * as written. mListType tells the reader which element type to rebuild.
     */
    public class ObjectListJsonProperty<T extends Serializable> extends RegistryProperty<ArrayList<T>> {
        private Type mListType;
        private SerializationUtils mSerializationUtils = new SerializationUtils();

        public ObjectListJsonProperty(String name, Type listType) {
            super(name);
            this.mListType = listType;
        }

        @Override
        public ArrayList<T> read() {
            String json = getSharedPref().getString(getName(), "");
            return (ArrayList<T>) mSerializationUtils.deserializeFromJsonString(json, mListType);
        }

        @Override
        protected void writeInternal(SharedPreferences.Editor editor, ArrayList<T> value) {
            editor.putString(getName(), mSerializationUtils.serializeToJsonString(value));
        }
    }

    private static class ListObjectHolder<T> implements Serializable {
        public int index;
        T object;

        public ListObjectHolder(int index, T object) {
            this.index = index;
            this.object = object;
        }
    }
}
