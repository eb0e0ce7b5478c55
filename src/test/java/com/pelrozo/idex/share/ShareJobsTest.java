/*
 * Starts the module once in an embedded runner loaded from seed data, then drives its share, trash
 * and etax web scripts through real HTTP calls made as different users. Each test checks both the
 * JSON replies and the repository state, read straight from the runner's NodeService. All tests
 * share one runner and one store, so most of them create nodes with names of their own and look
 * only at those. Direct repository calls run as alice, while HTTP calls authenticate each request
 * through a Basic header.
 */
package com.pelrozo.idex.share;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.runner.Runner;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The module's jobs over HTTP, wired and served as the runner serves them
 */
class ShareJobsTest
{
    /**
     * The demo site's document library, as a path that nodeService.resolve accepts. create puts
     * new test nodes here, and the etax jobs write their shared folders under it.
     */
    static final String LIBRARY = "Company Home/Sites/demo/documentLibrary";
    static Runner runner;
    static NodeService nodeService;
    static HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception
    {
        // Built once for the whole class, so state left by one test, such as shares, archived
        // nodes or folders, is still there for the next.
        runner = new Runner(0, new File("stubs/seed"));
        nodeService = runner.context.getBean("NodeService", NodeService.class);
        // Applies to NodeService calls made in the test thread, not to HTTP requests, which carry
        // their own user.
        AuthenticationUtil.setFullyAuthenticatedUser("alice");
    }

    @AfterAll
    static void stop()
    {
        // Stops the HTTP server first, then closes the context that holds the beans.
        runner.server.stop(0);
        runner.context.close();
    }

    /**
     * Sends one request and checks the status before parsing, so a wrong status fails with the
     * response body as the message. Each user's password is pw, and a null user sends no
     * Authorization header, which the 401 case relies on. The reply is always parsed as JSON,
     * error replies included, so every endpoint tested must answer with JSON.
     */
    static Object call(String user, String method, String path, String body, int status) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + runner.server.getAddress().getPort() + "/alfresco/service" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null)
        {
            // The header holds user:pw in Base64, so for bob it is Basic Ym9iOnB3.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes()));
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode(), response.body());
        return new JSONParser().parse(response.body());
    }

    /**
     * Calls the share endpoint for one id, expects 200 and returns the shared object inside the
     * reply.
     */
    static JSONObject shared(String user, String method, String id, String body) throws Exception
    {
        return (JSONObject) ((JSONObject) call(user, method, "/pelrozo/share/" + id, body, 200)).get("shared");
    }

    static NodeRef create(String name, QName type)
    {
        // Runs as alice so she owns each new node, whoever later shares it over HTTP. The name is
        // used as the association's local name.
        return AuthenticationUtil.runAs(() -> nodeService.createNode(nodeService.resolve(LIBRARY), ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name), type, null).getChildRef(), "alice");
    }

    @Test
    void sharePrivateSetsAndListsPermissions() throws Exception
    {
        NodeRef doc = create("private.txt", ContentModel.TYPE_CONTENT);
        JSONObject shared = shared("alice", "POST", doc.getId(), "{\"type\": \"Private\", \"access\": \"Edit\", \"download\": true,"
                + " \"permissions\": [{\"id\": \"bob\", \"access\": \"Collaborator\"}, {\"id\": \"GROUP_finance\", \"access\": \"Consumer\"}]}");
        assertEquals(doc.getId(), shared.get("docId"));
        assertEquals("alice", shared.get("sharer"));
        // A Private share reports no access level, so the Edit that was sent does not come back.
        assertEquals(null, shared.get("access"));
        // The permissions list is applied to the node itself as a map from authority to role.
        assertEquals(Map.of("bob", "Collaborator", "GROUP_finance", "Consumer"), nodeService.getNode(doc).permissions);
        JSONArray permissions = (JSONArray) shared("bob", "GET", (String) shared.get("id"), null).get("permissions");
        assertEquals(2, permissions.size());
        // A user entry carries its id as its name, while a group entry drops the GROUP_ prefix for
        // its name and adds an empty avatar.
        assertTrue(permissions.contains(Map.of("id", "bob", "name", "bob", "type", "USER", "access", "Collaborator")));
        assertTrue(permissions.contains(Map.of("id", "GROUP_finance", "name", "finance", "avatar", "", "type", "GROUP", "access", "Consumer")));
    }

    @Test
    void readShareAndUnknownId() throws Exception
    {
        NodeRef doc = create("read.txt", ContentModel.TYPE_CONTENT);
        String id = (String) shared("alice", "POST", doc.getId(), "{\"type\": \"Public\", \"passwordHint\": \"pet\"}").get("id");
        JSONObject shared = shared("bob", "GET", id, null);
        // A Public share sent without an access value reads back as View.
        assertEquals(List.of(id, doc.getId(), "Public", "View", "pet"),
                List.of(shared.get("id"), shared.get("docId"), shared.get("type"), shared.get("access"), shared.get("passwordHint")));
        // An id with no share behind it gives 404.
        call("bob", "GET", "/pelrozo/share/unknown", null, 404);
    }

    @Test
    void updateChangesPropertiesAndExpiry() throws Exception
    {
        NodeRef doc = create("update.txt", ContentModel.TYPE_CONTENT);
        String id = (String) shared("alice", "POST", doc.getId(), "{\"type\": \"Public\", \"download\": true}").get("id");
        // Expiry travels as yyyy-MM-dd HH:mm:ss both ways, and a far-off date keeps the scheduled
        // removal from firing during the run.
        JSONObject shared = shared("alice", "PUT", id, "{\"type\": \"Link\", \"access\": \"Edit\", \"download\": false, \"expiry\": \"2099-01-02 03:04:05\"}");
        assertEquals(List.of(id, "Link", "Edit", false, "2099-01-02 03:04:05"),
                List.of(shared.get("id"), shared.get("type"), shared.get("access"), shared.get("download"), shared.get("expiry")));
    }

    @Test
    void shareRejectsBadInput() throws Exception
    {
        NodeRef doc = create("bad.txt", ContentModel.TYPE_CONTENT);
        call("alice", "POST", "/pelrozo/share/" + doc.getId(), "{not json", 400);
        // A body that is not JSON and an expiry that does not parse are both 400, but a
        // well-formed date in the past is a 500 whose message mentions past.
        call("alice", "POST", "/pelrozo/share/" + doc.getId(), "{\"type\": \"Public\", \"expiry\": \"tomorrow\"}", 400);
        JSONObject error = (JSONObject) call("alice", "POST", "/pelrozo/share/" + doc.getId(), "{\"type\": \"Public\", \"expiry\": \"2001-01-01 00:00:00\"}", 500);
        assertTrue(((String) error.get("message")).contains("past"));
        // No credentials gives 401.
        call(null, "GET", "/pelrozo/share/unknown", null, 401);
    }

    @Test
    void trashListsNewestFirstFilteredAndPaged() throws Exception
    {
        for (String name : List.of("trash-a", "trash-b", "trash-c"))
        {
            nodeService.deleteNode(create(name, ContentModel.TYPE_FOLDER));
            // The short sleep gives each deletion its own archive time, so newest first reads
            // trash-c, trash-b, trash-a.
            Thread.sleep(5);
        }
        // Three matches with take 2 give two items and hasMore true.
        JSONObject page = (JSONObject) call("alice", "GET", "/pelrozo/trash?q=trash-&take=2", null, 200);
        assertEquals(true, page.get("hasMore"));
        JSONObject first = (JSONObject) ((JSONArray) page.get("items")).get(0);
        // The first item is the last deleted. It is a folder, so it reports cm:folder with
        // isContainer true, and archivedByName comes from alice's person node.
        assertEquals(List.of("trash-c", "cm:folder", true, "alice", "alice"),
                List.of(first.get("name"), first.get("type"), first.get("isContainer"), first.get("archivedBy"), first.get("archivedByName")));
        // skip 2 with take 2 leaves only the oldest match.
        assertEquals(List.of("trash-a"), names(call("alice", "GET", "/pelrozo/trash?q=trash-&take=2&skip=2", null, 200)));
        assertEquals(List.of("trash-b"), names(call("alice", "GET", "/pelrozo/trash?q=trash-b", null, 200)));
        // The test expects a negative take and skip to return the whole filtered list, newest
        // first.
        assertEquals(List.of("trash-c", "trash-b", "trash-a"), names(call("alice", "GET", "/pelrozo/trash?q=trash-&take=-1&skip=-5", null, 200)));
        // A take that is not a number is a 400.
        call("alice", "GET", "/pelrozo/trash?take=ten", null, 400);
    }

    static List<Object> names(Object page)
    {
        // Maps a reply's items to their names, in reply order.
        return ((JSONArray) ((JSONObject) page).get("items")).stream().map(item -> ((JSONObject) item).get("name")).toList();
    }

    @Test
    void etaxSharesEachLine() throws Exception
    {
        String contract = nodeService.resolve(LIBRARY + "/contract.txt").getId();
        // Three lines in one request: a full one with a Base64 cover page, one where two of its
        // three ids are unknown, and one with no password.
        JSONArray result = (JSONArray) call("alice", "POST", "/pelrozo/etax/share/demo", "[{\"line\": 1, \"nodeId\": [\"" + contract
                + "\"], \"jobId\": \"J8\", \"folder_name\": \"pack\", \"password\": \"s3cret\", \"passwordHint\": \"usual\","
                + " \"coverPages\": [{\"name\": \"cover.html\", \"data\": \"PGI+aGk8L2I+\"}]},"
                + " {\"line\": 2, \"nodeId\": [\"gone1\", \"" + contract + "\", \"gone2\"], \"jobId\": \"J8\", \"folder_name\": \"lost\", \"password\": \"p\"},"
                + " {\"line\": 3, \"nodeId\": [\"" + contract + "\"], \"jobId\": \"J8\", \"folder_name\": \"nopass\"}]", 200);
        JSONObject line = (JSONObject) result.get(0);
        String shareId = (String) line.get("shareId");
        assertEquals(1L, line.get("line"));
        // A line with unknown ids gives only its line number and the missing ids, joined by commas
        // in request order.
        assertEquals(Map.of("line", 2L, "notFound", "gone1,gone2"), result.get(1));
        // A line without a password gives an error entry inside a 200 reply instead of failing the
        // whole request.
        assertTrue(((JSONObject) result.get(2)).containsKey("error"));

        // Job output lives under shared, then the jobId, then folder_name. Each document appears
        // there as a link node pointing at the original, and cover pages appear as real content
        // with a mimetype.
        NodeRef folder = nodeService.resolve(LIBRARY + "/shared/J8/pack");
        NodeService.Node cover = nodeService.getNode(nodeService.resolve(LIBRARY + "/shared/J8/pack/cover.html"));
        assertArrayEquals("<b>hi</b>".getBytes(), cover.content);
        assertEquals("text/html", cover.mimetype);
        assertEquals(nodeService.resolve(LIBRARY + "/contract.txt"), nodeService.getProperty(nodeService.resolve(LIBRARY + "/shared/J8/pack/contract.txt"), ContentModel.PROP_LINK_DESTINATION));
        String password = (String) nodeService.getProperty(folder, ShareModel.PROP_SHARE_PASSWORD);
        assertNotEquals("s3cret", password);
        // The stored password is Aes256 output keyed by the share id: the first 16 decoded bytes
        // are the IV and the rest is cipher text, so decrypting with SHA-256 of the share id gives
        // back s3cret.
        byte[] data = Base64.getDecoder().decode(password);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(shareId.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(data, 0, 16));
        assertEquals("s3cret", new String(cipher.doFinal(Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8));
        JSONObject shared = shared("bob", "GET", shareId, null);
        // The etax share is Public, and its docId is the job folder, not a document.
        assertEquals(List.of("Public", "usual", folder.getId()), List.of(shared.get("type"), shared.get("passwordHint"), shared.get("docId")));
    }

    @Test
    void etaxShareAgainKeepsShareIdAndEmptiesFolder() throws Exception
    {
        // q1.txt comes from the seed data, not from create.
        String q1 = nodeService.resolve(LIBRARY + "/reports/q1.txt").getId();
        String body = "[{\"nodeId\": [\"" + q1 + "\"], \"jobId\": \"again\", \"folder_name\": \"f\", \"password\": \"p\"}]";
        Object first = call("alice", "POST", "/pelrozo/etax/share/demo", body, 200);
        NodeRef oldLink = nodeService.resolve(LIBRARY + "/shared/again/f/q1.txt");
        // Sending the same body again gives an identical reply, share id included.
        assertEquals(first, call("alice", "POST", "/pelrozo/etax/share/demo", body, 200));
        assertFalse(nodeService.exists(oldLink));
        // The old link was deleted into the archive rather than purged: it is gone from the folder
        // but is found among the children of the store's archive node.
        assertTrue(nodeService.getNode(nodeService.getStoreArchiveNode(oldLink.getStoreRef())).children.stream().anyMatch(n -> n.ref.getId().equals(oldLink.getId())));
        assertTrue(nodeService.exists(nodeService.resolve(LIBRARY + "/shared/again/f/q1.txt")));

        // In the folders form, each entry gets its own subfolder of g, and the placeholder takes
        // either q1's id or an unknown id.
        String folders = "[{\"jobId\": \"again\", \"folder_name\": \"g\", \"password\": \"p\", \"folders\": [{\"folder_name\": \"a\", \"nodeId\": [\""
                + nodeService.resolve(LIBRARY + "/contract.txt").getId() + "\"]}, {\"folder_name\": \"b\", \"nodeId\": [\"%s\"]}]}]";
        call("alice", "POST", "/pelrozo/etax/share/demo", String.format(folders, q1), 200);
        // When a subfolder id is missing, the reply holds only notFound, with no line key because
        // the request line had none.
        assertEquals(List.of(Map.of("notFound", "gone")), call("alice", "POST", "/pelrozo/etax/share/demo", String.format(folders, "gone"), 200));
        // The failing call left the subfolder built by the earlier successful call in place.
        assertTrue(nodeService.exists(nodeService.resolve(LIBRARY + "/shared/again/g/b/q1.txt")));
    }

    @Test
    void deletedDocumentLosesShareAndRestoredNodeLosesAspect() throws Exception
    {
        NodeRef doc = create("deleted.txt", ContentModel.TYPE_CONTENT);
        String id = (String) shared("alice", "POST", doc.getId(), "{\"type\": \"Public\"}").get("id");
        nodeService.deleteNode(doc);
        // Deleting the shared document takes its share with it, so the id now gives 404.
        call("alice", "GET", "/pelrozo/share/" + id, null, 404);

        List<NodeRef> sameId = List.of(create("same-1.txt", ContentModel.TYPE_CONTENT), create("same-2.txt", ContentModel.TYPE_CONTENT),
                create("same-3.txt", ContentModel.TYPE_CONTENT));
        for (NodeRef nodeRef : sameId)
        {
            // The shareId field lets three different nodes carry one share id.
            assertEquals("same", share("alice", nodeRef, "{\"shareId\": \"same\"}"));
        }
        nodeService.deleteNode(sameId.get(2));
        nodeService.deleteNode(sameId.get(1));
        // Deleting two nodes that carry the same share id must go through for each of them.
        assertFalse(nodeService.exists(sameId.get(1)));

        NodeRef folder = create("restored", ContentModel.TYPE_FOLDER);
        shared("alice", "POST", folder.getId(), "{\"type\": \"Public\"}");
        nodeService.deleteNode(folder);
        // Finds the archived folder among the archive node's children by id and restores it. The
        // restored ref equals the original.
        NodeRef restored = nodeService.restoreNode(nodeService.getNode(nodeService.getStoreArchiveNode(folder.getStoreRef())).children.stream()
                .filter(n -> n.ref.getId().equals(folder.getId())).findFirst().get().ref);
        assertEquals(folder, restored);
        // A restored node comes back without the share aspect or share id, so its old link does
        // not come back to life.
        assertFalse(nodeService.hasAspect(restored, ShareModel.ASPECT_SHARE));
        assertEquals(null, nodeService.getProperty(restored, ShareModel.PROP_SHARE_ID));
    }

    static String share(String user, NodeRef nodeRef, String body) throws Exception
    {
        return (String) shared(user, "POST", nodeRef.getId(), body).get("id");
    }

    @Test
    void unshareChecksWhoMayDeleteTheLink() throws Exception
    {
        String byCarol = share("carol", create("unshare-1.txt", ContentModel.TYPE_CONTENT), "{\"type\": \"Public\"}");
        // bob may not delete carol's link, but alice may.
        call("bob", "DELETE", "/pelrozo/share/" + byCarol, null, 403);
        assertEquals(Map.of("success", true), call("alice", "DELETE", "/pelrozo/share/" + byCarol, null, 200));
        call("alice", "GET", "/pelrozo/share/" + byCarol, null, 404);
        // carol may delete alice's link, and dave may delete his own.
        call("carol", "DELETE", "/pelrozo/share/" + share("alice", create("unshare-2.txt", ContentModel.TYPE_CONTENT), "{}"), null, 200);
        call("dave", "DELETE", "/pelrozo/share/" + share("dave", create("unshare-3.txt", ContentModel.TYPE_CONTENT), "{}"), null, 200);
        // A link on a file in alice's home folder is closed to bob but open to admin.
        String home = share("alice", nodeService.resolve("Company Home/User Homes/alice/notes.txt"), "{\"type\": \"Public\"}");
        call("bob", "DELETE", "/pelrozo/share/" + home, null, 403);
        call("admin", "DELETE", "/pelrozo/share/" + home, null, 200);
    }

    @Test
    void listsSharesWithMeAndWithOthers() throws Exception
    {
        // authorityShare is a comma-separated list of authority:type:flag:access entries. The test
        // expects bob to see this share through GROUP_finance, with that entry's true and Edit
        // giving allowShare true and permissionLevel 2.
        String forGroup = share("alice", create("list-1.txt", ContentModel.TYPE_CONTENT),
                "{\"type\": \"Private\", \"download\": true, \"authorityShare\": \"carol:USER:false:Delete,GROUP_finance:GROUP:true:Edit\"}");
        share("alice", create("list-2.txt", ContentModel.TYPE_CONTENT), "{\"type\": \"Private\", \"download\": true, \"authorityShare\": \"dave:USER:true:Delete\"}");
        String byBob = share("bob", create("list-3.txt", ContentModel.TYPE_CONTENT), "{\"type\": \"Public\"}");
        String library = share("bob", nodeService.resolve(LIBRARY), "{\"type\": \"Public\"}");
        // SWM lists what is shared with bob, and the token is passed to each item.
        JSONObject mine = (JSONObject) call("bob", "GET", "/pelrozo/shares?shareWith=SWM&token=t1", null, 200);
        assertEquals(1L, mine.get("total"));
        JSONObject item = (JSONObject) ((JSONArray) mine.get("items")).get(0);
        assertEquals(List.of(forGroup, "list-1.txt", 2L, true, true, "demo"), List.of(item.get("shareId"), item.get("name"),
                item.get("permissionLevel"), item.get("allowShare"), item.get("isDownload"), item.get("path")));
        JSONArray others = (JSONArray) ((JSONObject) call("bob", "GET", "/pelrozo/shares?shareWith=SWO", null, 200)).get("items");
        // SWO lists exactly the two shares bob made himself in this class, the library folder
        // included.
        assertEquals(Set.of(byBob, library), others.stream().map(o -> ((JSONObject) o).get("shareId")).collect(Collectors.toSet()));
    }

    @Test
    void expiryRemovesTheShareUnlessReplacedByNone() throws Exception
    {
        // An expiry two seconds ahead, in the format the API accepts. The later 3.5 second sleep
        // gives the scheduled removal time to run.
        String soon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000));
        String expiring = share("alice", create("expiry-1.txt", ContentModel.TYPE_CONTENT), "{\"type\": \"Public\", \"expiry\": \"" + soon + "\"}");
        String kept = share("alice", create("expiry-2.txt", ContentModel.TYPE_CONTENT), "{\"type\": \"Public\", \"expiry\": \"" + soon + "\"}");
        // Updating without an expiry cancels the scheduled removal, so this share survives and
        // reports no expiry.
        shared("alice", "PUT", kept, "{\"type\": \"Public\"}");
        Thread.sleep(3500);
        call("alice", "GET", "/pelrozo/share/" + expiring, null, 404);
        assertEquals(null, shared("alice", "GET", kept, null).get("expiry"));
    }
}
