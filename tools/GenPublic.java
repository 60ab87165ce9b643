/*
 * Builds a copy of a resource folder whose resource ids match a given R.java. It first mirrors the
 * source folder into the output folder, then collects each resource name per type from values XML,
 * from file names in file-type folders and from @+id/ uses in other XML. Each hex int field of
 * R.java's inner classes that names a collected resource is written as a public entry with that
 * id. Collected resources that R.java lacks get the ids after the highest one of their type, and
 * both generated files are written last.
 */
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/** Copies res/ to outDir and adds values/zz_public.xml (+ zz_ids.xml) pinning every resource present in res/
 *  to the id the committed R.java gives it. Usage: java GenPublic.java R.java srcResDir outResDir */
public class GenPublic {
    /**
     * Folders of these types hold one resource per file, named after the file. Any other
     * non-values folder contributes only its @+id/ ids.
     */
    static final Set<String> FILE_TYPES = Set.of("layout", "anim", "animator", "interpolator", "menu", "raw", "xml",
            "drawable", "mipmap", "color");

    public static void main(String[] a) throws IOException {
        Path rJava = Paths.get(a[0]), src = Paths.get(a[1]), out = Paths.get(a[2]);
        // Sorting the walked paths in reverse puts children before their parent, so each folder is
        // already empty when deleted. This step is needed because Files.copy without options
        // refuses an existing target.
        if (Files.exists(out)) try (Stream<Path> s = Files.walk(out)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = out.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
            }
        }
        Map<String, Map<String, String>> have = new HashMap<>();   // type -> (R field name -> resource name)
        Set<String> idsInValues = new HashSet<>();                 // already <item type="id">: don't declare twice
        // Group 1 is the tag, group 3 the name, and groups 2 and 4 the attributes around the name,
        // searched for type= on items. The lookahead makes the tag name end there, so a longer tag
        // starting with one of these names is not taken for it.
        Pattern valEl = Pattern.compile("<(string-array|integer-array|string|color|dimen|style|bool|integer|plurals|array|drawable|attr|item|declare-styleable|fraction)(?=[\\s/>])([^>]*?)\\bname\\s*=\\s*\"([^\"]+)\"([^>]*)>");
        Pattern typeAttr = Pattern.compile("\\btype\\s*=\\s*\"([^\"]+)\"");
        try (Stream<Path> dirs = Files.list(src)) {
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                // The qualifier is cut at the first dash, so values-de counts as values and
                // drawable-hdpi as drawable.
                String base = dir.getFileName().toString().split("-")[0];
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        String fn = f.getFileName().toString();
                        if (base.equals("values")) {
                            String xml = Files.readString(f).replaceAll("(?s)<!--.*?-->", "");
                            // drop the <item>s inside style/array/plurals; <attr>s inside declare-styleable stay
                            String flat = xml.replaceAll("(?s)(<(style|string-array|integer-array|array|plurals)\\b[^>]*[^/]>).*?</\\2>", "$1");
                            Matcher m = valEl.matcher(flat);
                            while (m.find()) {
                                String tag = m.group(1), name = m.group(3), type;
                                // An item counts only with a type attribute, e.g. <item type="id"
                                // name="x"/> gives type id. Every tag ending in array is filed
                                // under array, and declare-styleable is skipped, just as R.java's
                                // styleable class is skipped below.
                                if (tag.equals("item")) {
                                    Matcher t = typeAttr.matcher(m.group(2) + m.group(4));
                                    if (!t.find()) continue;
                                    type = t.group(1);
                                } else if (tag.endsWith("array")) type = "array";
                                else if (tag.equals("declare-styleable")) continue;
                                else type = tag;
                                // Dots become underscores to match R.java field names, e.g. style
                                // Theme.Dark is looked up as Theme_Dark while the dotted name is
                                // kept for the output.
                                have.computeIfAbsent(type, k -> new HashMap<>()).put(name.replace('.', '_'), name);
                                if (type.equals("id")) idsInValues.add(name);
                            }
                        } else if (FILE_TYPES.contains(base)) {
                            // A nine-patch drops its whole .9.png suffix; other files drop only
                            // the last extension, so icon.png gives icon.
                            String name = fn.endsWith(".9.png") ? fn.substring(0, fn.length() - 6) : fn.replaceFirst("\\.[^.]*$", "");
                            have.computeIfAbsent(base, k -> new HashMap<>()).put(name, name);
                        }
                        if (!base.equals("values") && fn.endsWith(".xml")) {   // @+id/ in layouts, menus...
                            Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(Files.readString(f));
                            while (m.find()) have.computeIfAbsent("id", k -> new HashMap<>()).put(m.group(1), m.group(1));
                        }
                    }
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from R.java -->\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Stripping comments keeps commented-out fields from being pinned. The class pattern only
        // matches a brace pair with no braces inside, so it finds the inner type classes and not
        // the outer R class.
        String r = Files.readString(rJava).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "");
        Matcher cls = Pattern.compile("class\\s+(\\w+)\\s*\\{([^{}]*)\\}").matcher(r);
        Pattern field = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;");
        int n = 0, skipped = 0;
        Map<String, Set<String>> pinned = new HashMap<>();
        Map<String, Integer> maxId = new HashMap<>();
        while (cls.find()) {
            String type = cls.group(1);
            if (type.equals("styleable")) continue;
            Matcher f = field.matcher(cls.group(2));
            while (f.find()) {
                // The id is parsed as unsigned, so a value with the top bit set does not overflow.
                // The highest id per type is tracked here for the extra resources below.
                int id = Integer.parseUnsignedInt(f.group(2).substring(2), 16);
                maxId.merge(type, id, Math::max);
                String name = have.getOrDefault(type, Map.of()).get(f.group(1));
                // Fields with no matching resource are counted and left out, but they still raise
                // maxId, so their ids stay free.
                if (name == null) { skipped++; continue; }
                pin(pub, ids, idsInValues, type, name, f.group(2));
                pinned.computeIfAbsent(type, k -> new HashSet<>()).add(f.group(1));
                n++;
            }
        }
        // resources R.java lacks would otherwise fill a gap R.java gives to a not-yet-written resource
        for (String type : new TreeSet<>(have.keySet())) {
            if (!maxId.containsKey(type)) continue;     // a type R.java lacks gets a fresh type id from aapt
            // Sorting types and names fixes the order of new ids, so repeated runs give the same
            // numbers. For example, if the highest layout id is 0x7f030005, the first missing
            // layout gets 0x7f030006.
            for (String key : new TreeSet<>(have.get(type).keySet())) {
                if (pinned.getOrDefault(type, Set.of()).contains(key)) continue;
                int id = maxId.merge(type, 1, Integer::sum);
                String hex = String.format("0x%08x", id);
                pin(pub, ids, idsInValues, type, have.get(type).get(key), hex);
                System.out.println("GenPublic: WARNING " + type + "/" + key + " is not in R.java; pinned to " + hex);
            }
        }
        // The source may have no values folder, so it is created before writing.
        Files.createDirectories(out.resolve("values"));
        Files.writeString(out.resolve("values/zz_public.xml"), pub.append("</resources>\n"));
        Files.writeString(out.resolve("values/zz_ids.xml"), ids.append("</resources>\n"));
        System.out.println("GenPublic: pinned " + n + " ids, " + skipped + " R.java entries have no resource yet");
    }

    /**
     * Each resource gets a public line. An id also gets a plain item declaration in zz_ids.xml
     * unless a values file already declares it, which would be a second declaration.
     */
    static void pin(StringBuilder pub, StringBuilder ids, Set<String> idsInValues, String type, String name, String hex) {
        pub.append("  <public type=\"").append(type).append("\" name=\"").append(name).append("\" id=\"").append(hex).append("\"/>\n");
        if (type.equals("id") && !idsInValues.contains(name)) ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
    }
}
