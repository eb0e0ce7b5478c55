{"success": ${success?c}}
