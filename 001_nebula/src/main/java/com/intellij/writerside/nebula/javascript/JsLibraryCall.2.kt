package com.intellij.writerside.nebula.javascript
