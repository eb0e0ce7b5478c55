<#import "../json.lib.ftl" as json>
{"total": ${total?c}, "hasMore": ${hasMore?c}, "items": [<#list items as item>
<@json.fields item, ["id", "name", "type", "isContainer", "archivedBy", "archivedByName", "archivedDate", "shareId", "authorityShare", "path",
    "isSite", "isDocument", "thumbnail", "hasRead", "hasCreate", "hasWrite", "hasDelete", "isDownload", "permissionLevel", "allowShare"]/><#sep>,</#list>]}
