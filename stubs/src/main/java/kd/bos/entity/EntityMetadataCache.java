// Stand-in for the host platform: entity metadata, read once from metadata/<name>.json on the
// classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = load(name);
            TYPES.put(name, type);
        }
        return type;
    }

    private static MainEntityType load(String name) {
        String path = "metadata/" + name + ".json";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new KDBizException("No metadata " + path);
            }
            JsonNode node = new ObjectMapper().readTree(in);
            MainEntityType type = "basedata".equals(node.path("kind").asText())
                    ? new BasedataEntityType(name) : new MainEntityType(name);
            type.displayName = node.path("displayName").asText(name);
            type.addProperty(new DynamicSimpleProperty("id", node.path("pkType").asText("long")));
            addFields(type, node, type);
            node.path("operations").fields().forEachRemaining(op -> {
                List<String> plugIns = new ArrayList<>();
                op.getValue().forEach(plugIn -> plugIns.add(plugIn.asText()));
                type.operations.put(op.getKey(), plugIns);
            });
            return type;
        } catch (IOException e) {
            throw new KDBizException(path + ": " + e.getMessage());
        }
    }

    private static void addFields(EntityType entity, JsonNode node, MainEntityType main) {
        main.allEntities.put(entity.getName(), entity);
        node.path("fields").fields().forEachRemaining(
                field -> entity.addProperty(new DynamicSimpleProperty(field.getKey(), field.getValue().asText())));
        node.path("entries").fields().forEachRemaining(entryNode -> {
            EntryType entry = entity instanceof EntryType
                    ? new SubEntryType(entryNode.getKey()) : new EntryType(entryNode.getKey());
            entry.addProperty(new DynamicSimpleProperty("id", "long"));
            addFields(entry, entryNode.getValue(), main);
            entity.addProperty(new DynamicCollectionProperty(entryNode.getKey(), entry));
        });
    }
}
