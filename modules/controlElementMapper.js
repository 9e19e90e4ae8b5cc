// Defines gx.forminspector(name, row) on the page: it finds the elements that GeneXus generated for a
// control, by the ids GeneXus gives them, and returns them as [{id: ...}] (an empty array when none).
//   attribute or control CustomerName: CUSTOMERNAME, in a grid row: CUSTOMERNAME_0002
//   variable &Name:                    vNAME,        in a grid row: vNAME_0002
//   grid Grid1:                        Grid1ContainerTbl, with a row: Grid1ContainerRow_0002
window.gx = window.gx || {};
window.gx.forminspector = function (name, row)
{
  var suffix = row ? '_' + ('0000' + row).slice(-Math.max(4, String(row).length)) : '';
  var control = (name.charAt(0) === '&' ? 'v' + name.substring(1) : name) + suffix;
  var wanted = [control.toUpperCase(), (name + (row ? 'ContainerRow' + suffix : 'ContainerTbl')).toUpperCase()];
  var found = [];
  var elements = document.querySelectorAll('[id]');
  for (var i = 0; i < elements.length; i++)
  {
    if (wanted.indexOf(elements[i].id.toUpperCase()) >= 0)
    {
      found.push({ id: elements[i].id });
    }
  }
  return found;
};
