// Stand-in for the host's search service: evaluates over the store's nodes the CMIS form
// "select * from ASPECT where COND order by PROP desc|asc" (COND: PROP like '%x%', PROP = 'x', and, or, parentheses)
// and the FTS form +TYPE:"t" AND +ASPECT:"a" AND =PROP:"v".
package org.alfresco.service.cmr.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.NodeService.Node;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class SearchService {
    public static final String LANGUAGE_FTS_ALFRESCO = "fts-alfresco";
    public static final String LANGUAGE_CMIS_ALFRESCO = "cmis-alfresco";

    private static final Pattern CMIS_TOKEN = Pattern.compile("'(?:\\\\.|[^'\\\\])*'|[()=*]|[\\w:%.-]+");
    private static final Pattern FTS_TERM = Pattern.compile("(\\w+(?::\\w+)?):\"((?:\\\\.|[^\"\\\\])*)\"");

    private NodeService nodeService;
    private NamespaceService namespaceService;
    private DictionaryService dictionaryService;
    private List<String> tokens;
    private int next;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public synchronized ResultSet query(SearchParameters sp) {
        Predicate<Node> match = n -> sp.stores.contains(n.ref.getStoreRef());
        Comparator<Node> order = null;
        if (LANGUAGE_FTS_ALFRESCO.equals(sp.language)) {
            Matcher m = FTS_TERM.matcher(sp.query);
            // Every term is ANDed, and operators between terms such as OR, NOT or a leading minus
            // are ignored, unlike real FTS.
            while (m.find()) {
                match = match.and(term(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1")));
            }
        } else {
            tokens = new ArrayList<>();
            Matcher m = CMIS_TOKEN.matcher(sp.query);
            while (m.find()) {
                tokens.add(m.group());
            }
            next = 0;
            expect("select", "*", "from");
            QName aspect = qname(take());
            match = match.and(n -> n.aspects.contains(aspect));
            if (accept("where")) {
                match = match.and(or());
            }
            if (accept("order")) {
                expect("by");
                QName prop = qname(take());
                order = Comparator.comparing(n -> (Comparable) n.props.get(prop), Comparator.nullsLast(Comparator.naturalOrder()));
                if (accept("desc")) {
                    order = order.reversed();
                }
            }
        }
        List<NodeRef> found = new ArrayList<>();
        nodeService.getNodes().stream().filter(match).sorted(order != null ? order : (a, b) -> 0).forEach(n -> found.add(n.ref));
        int to = sp.maxItems < 0 ? found.size() : Math.min(found.size(), sp.skipCount + sp.maxItems);
        int from = Math.min(sp.skipCount, to);
        return new ResultSet(new ArrayList<>(found.subList(from, to)), found.size(), to < found.size());
    }

    private Predicate<Node> term(String key, String value) {
        switch (key) {
            case "TYPE":
                return n -> dictionaryService.isSubClass(n.type, qname(value));
            case "ASPECT":
                // Only the exact aspect matches, whereas real FTS ASPECT also matches aspects
                // derived from it.
                return n -> n.aspects.contains(qname(value));
            default:
                return n -> value.equals(String.valueOf(n.props.get(qname(key))));
        }
    }

    private Predicate<Node> or() {
        Predicate<Node> p = and();
        while (accept("or")) {
            p = p.or(and());
        }
        return p;
    }

    private Predicate<Node> and() {
        Predicate<Node> p = primary();
        while (accept("and")) {
            p = p.and(primary());
        }
        return p;
    }

    private Predicate<Node> primary() {
        if (accept("(")) {
            Predicate<Node> p = or();
            expect(")");
            return p;
        }
        QName prop = qname(take());
        boolean like = accept("like");
        if (!like) {
            expect("=");
        }
        String literal = take();
        String value = literal.substring(1, literal.length() - 1).replaceAll("\\\\(.)", "$1");
        // Only % is a wildcard here; CMIS LIKE also treats _ as any single character, but this
        // matches it literally.
        Pattern pattern = Pattern.compile(Pattern.quote(value).replace("%", "\\E.*\\Q"), Pattern.DOTALL);
        return n -> {
            Serializable v = n.props.get(prop);
            return v != null && (like ? pattern.matcher(v.toString()).matches() : value.equals(v.toString()));
        };
    }

    private QName qname(String prefixed) {
        return QName.createQName(prefixed, namespaceService);
    }

    private String take() {
        if (next >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of query");
        }
        return tokens.get(next++);
    }

    private boolean accept(String token) {
        if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(token)) {
            next++;
            return true;
        }
        return false;
    }

    private void expect(String... expected) {
        for (String token : expected) {
            if (!accept(token)) {
                throw new IllegalArgumentException("Expected " + token + " at " + next);
            }
        }
    }
}
