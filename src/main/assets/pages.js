/* Shows one part of a page, or all of them for an empty id; changeNav(tab, chapter) is what the app calls. */
function show(id){var s=document.getElementsByClassName('chapter');for(var i=0;i<s.length;i++){s[i].className=(s[i].id==id||!id)?'chapter':'chapter hidden';}if(id&&document.getElementById(id)){document.getElementById(id).scrollIntoView();}}
function changeNav(a,b){show(b||a);}
