<#import "../json.lib.ftl" as json>
{"hasMore": ${hasMore?c}, "items": [<#list items as item>
<@json.fields item, ["id", "name", "type", "isContainer", "archivedBy", "archivedByName", "archivedDate"]/><#sep>,</#list>]}
